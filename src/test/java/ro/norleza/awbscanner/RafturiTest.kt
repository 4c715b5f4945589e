/*
 * Drives the shelf, product, search and camera screens under Robolectric against a local server
 * whose routes each test sets with s.ruta, then checks both what the screens show and which
 * requests the server recorded. The private helpers walk the view tree to find text, click the
 * nearest clickable ancestor of a label, and fill in or pick from the latest AlertDialog. camera
 * takes the pending camera request, builds CameraScanActivity from it, shows it a code and hands
 * the result back, so every scan goes through the same intent and result path the app uses. Each
 * test runs in a fixed order: routes first, then the opening screen, then clicks, then assertions
 * on the recorded request paths.
 */
package ro.norleza.awbscanner

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Rafturi, produse și camera: fiecare job pornit de unde îl pornește aplicația. */
@RunWith(RobolectricTestRunner::class)
class RafturiTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own server and no routes
     * carry over; stop shuts the server down afterwards.
     */
    private val s = TestApp.server()

    @After fun stop() { s.opreste() }

    /**
     * Runs the tasks already due on the main looper, so posted UI work and callbacks settle before
     * the next check; it does not move the clock, so delayed work needs idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Flattens the view tree depth-first, with each parent before its children; a layout holding
     * two text views yields three entries.
     */
    private fun toate(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { toate(v.getChildAt(it)) } else listOf(v)
    /**
     * Buttons are TextView subclasses, so their labels are included; are below matches substrings
     * of these texts.
     */
    private fun texte(root: View) = toate(root).filterIsInstance<TextView>().map { it.text.toString() }
    private fun are(root: View, t: String) = texte(root).any { it.contains(t) }
    /**
     * The label must match exactly. A missing label fails with the list of texts that were
     * present, which makes a failing test readable.
     */
    private fun click(root: View, t: String) {
        var v: View? = toate(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == t } ?: error("lipsește „$t” în ${texte(root)}")
        // The label itself is often not clickable, so the loop climbs the parents until one is; a
        // TextView inside a clickable row therefore clicks the row.
        while (v != null && !v.isClickable) v = v.parent as? View
        // The idle lets the click's effects run before the caller checks anything.
        v!!.performClick(); idle()
    }
    /**
     * Always the most recently shown dialog, so the helpers below act on whichever dialog opened
     * last and must run after it has appeared.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dv() = dialog().window!!.decorView
    /**
     * Fills the i-th EditText of the latest dialog in tree order; index 1 is the second field.
     */
    private fun scrie(t: String, i: Int = 0) { toate(dv()).filterIsInstance<EditText>()[i].setText(t) }
    private fun alege(t: String) {
        val lv = dialog().listView
        // first throws when no item text matches exactly, so a renamed menu entry fails here.
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == t }
        // Fires the item click with a freshly built row view, the same way a tap on the list
        // would.
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong()); idle()
    }
    /**
     * True when a request with this method and path was recorded and its full path, query string
     * included, satisfies cond. The result comes back as a Boolean from TestApp.asteapta, so
     * callers must assert it.
     */
    private fun cerut(metoda: String, cale: String, cond: (String) -> Boolean = { true }) =
        TestApp.asteapta { s.la(metoda, cale).any { cond(it.path!!) } }
    /**
     * setup() takes the activity through create, start and resume; the optional intent carries the
     * extras the app would have sent.
     */
    private inline fun <reified A : Activity> porneste(i: Intent? = null): A =
        Robolectric.buildActivity(A::class.java, i).setup().get()

    /** Camera pornită de [a]: arată [cod] camerei și întoarce rezultatul în [a]. */
    private fun camera(a: Activity, cod: String, vede: (CameraScanActivity) -> Unit = {}) {
        // Reading the pending startActivityForResult consumes it, so each scan reads it exactly
        // once. Its intent is also the key used by receiveResult below.
        val cerere = shadowOf(a).nextStartedActivityForResult
        assertEquals(CameraScanActivity::class.java.name, cerere.intent.component?.className)
        // The camera is built from the exact intent the caller sent, so extras such as the prompt
        // text reach it.
        val cam = porneste<CameraScanActivity>(cerere.intent)
        vede(cam)
        // before the permission is granted the camera shows nothing
        if (cam.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Read before granting, because the request code is needed to answer the permission
            // prompt.
            val p = shadowOf(cam).lastRequestedPermission
            // A code shown while permission is still missing must not finish the camera.
            Camera.arata(cod); idle(); assertFalse(cam.isFinishing)
            // The grant happens before the result is delivered, so the activity's own permission
            // check passes when it reacts.
            shadowOf(TestApp.ctx as Application).grantPermissions(Manifest.permission.CAMERA)
            cam.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // Once permission is granted, a single shown code must finish the camera with RESULT_OK.
        Camera.arata(cod); idle()
        assertTrue(cam.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(cam).resultCode)
        // Delivers the camera's result to a the way the system would, matched by the original
        // intent; the idle then lets a process it.
        shadowOf(a).receiveResult(cerere.intent, shadowOf(cam).resultCode, shadowOf(cam).resultIntent)
        idle()
    }

    /**
     * An unknown scanned code (404 from shelf-resolve) opens the define dialog. An existing row
     * reopens the dialog for reassociation, and the ✕ on a row deletes the code after
     * confirmation.
     */
    @Test fun coduriRafturi_camera_nume_reasociere_stergere() {
        s.ruta("GET", "/api/shelf-list", 200, """{"shelves":[{"code":"C1","name":"A1-1-1","items":3}]}""")
        s.ruta("GET", "/api/shelf-resolve", 404, """{"detail":"necunoscut"}""")
        s.ruta("POST", "/api/shelf-define", 200, """{"ok":true}""")
        s.ruta("DELETE", "/api/shelf-code", 200, """{"ok":true}""")
        val a = TestApp.deschide("Coduri rafturi", ShelfCodesActivity::class.java)
        val root = a.window.decorView
        assertTrue(TestApp.asteapta { are(root, "3 produse pe raft") })
        click(root, "SCANEAZĂ UN BARCODE DE RAFT")
        // The code is passed with spaces around it, and the resolve request below must end in
        // code=C2, so the scan is trimmed before it is sent.
        camera(a, " C2 ")
        assertTrue(cerut("GET", "/api/shelf-resolve") { it.endsWith("code=C2") })
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog()?.isShowing == true })
        scrie("B2-1-1")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The name typed into the dialog is sent together with the scanned code:
        // code=C2&name=B2-1-1.
        assertTrue(cerut("POST", "/api/shelf-define") { it.endsWith("code=C2&name=B2-1-1") })
        // Reasociere: rândul existent redeschide dialogul cu numele lui.
        click(root, "A1-1-1")
        assertTrue(texte(dv()).toString(), are(dv(), "Reasociază C1"))
        dialog().dismiss()
        // The ✕ belongs to the only listed row, C1. The positive button of the confirmation sends
        // the DELETE.
        click(root, "✕")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(cerut("DELETE", "/api/shelf-code") { it.endsWith("code=C1") })
    }

    /**
     * From a pallet location, the scan button opens the camera with a box-label prompt. The
     * trimmed code opens the box screen, and a second camera closed with ✕ ends with
     * RESULT_CANCELED.
     */
    @Test fun cameraDoarParfum_dinLocatie_cereEtichetaCutieiSiODeschide() {
        s.ruta("GET", "/api/parfum/locatie/RF-P1", 200, """{"locatie":{"cod":"RF-P1","nume":"Palet 1","tip":"palet"},"cutii":[]}""")
        val l = porneste<ParfumLocatieActivity>(Intent(TestApp.ctx, ParfumLocatieActivity::class.java).putExtra("cod", "RF-P1"))
        val root = l.window.decorView
        assertTrue(TestApp.asteapta { are(root, "Scanează") })
        // butonul ignoră atingerile mai dese de 1,2 s
        val scan = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300)); click(root, "Scanează") }
        // Each scan() advances the clock 1300 ms, past the 1.2 s window, so both clicks in this
        // test register.
        scan()
        // The prompt check runs while the camera is open, before any code is shown.
        camera(l, " CUT-12345 ") { assertTrue(are(it.window.decorView, "Încadrează eticheta CUT- a cutiei")) }
        // No result screen appears in between: the box code opens ParfumCutieActivity directly,
        // with the trimmed code in the cod extra.
        val c = shadowOf(l).nextStartedActivity
        assertEquals(ParfumCutieActivity::class.java.name, c.component?.className); assertEquals("CUT-12345", c.getStringExtra("cod"))
        scan()
        // This camera is built straight from the pending intent without camera(), so no code is
        // ever shown to it.
        val cam = porneste<CameraScanActivity>(shadowOf(l).nextStartedActivityForResult.intent)
        click(cam.window.decorView, "✕")
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cam).resultCode)
    }

    /**
     * A LOC- scan sets the current shelf, and a product barcode then posts locations-fill with the
     * shelf parts. A shelf changed in the dialog starts a separate list, and SKU search in pick
     * mode fills sku instead of code.
     */
    @Test fun umpleRaftul_eticheta_camera_si_cautare() {
        s.ruta("POST", "/api/locations-fill", 200, """{"sku":"SKU-1","title":"Tricou","locations":[{"label":"B-1"}]}""")
        s.ruta("GET", "/api/product-search", 200, """{"products":[{"sku":"SKU-9","title":"Geacă"}]}""")
        val a = TestApp.deschide("Umple raftul", ShelfFillActivity::class.java)
        val root = a.window.decorView
        // The screen opens with a dialog already showing, and it has to be dismissed before the
        // main view can be clicked.
        dialog().dismiss()
        click(root, "Scanează")
        camera(a, "LOC-A-12-3")
        // LOC-A-12-3 is split into zone A, rack 12 and level 3. It is shown as A-12-3, and the
        // next request sends it as zone=A&rack=12&level=3.
        assertTrue(are(root, "A-12-3"))
        click(root, "Scanează")
        camera(a, "5941234567890")
        // When a barcode was scanned, the sku parameter is sent empty.
        assertTrue(cerut("POST", "/api/locations-fill") { it.endsWith("zone=A&rack=12&level=3&code=5941234567890&sku=") })
        assertTrue(TestApp.asteapta { are(root, "stă și la B-1") && are(root, "1 produse puse aici") })
        // Another shelf chosen in the dialog starts its own list.
        click(root, "A-12-3")
        // The fields are filled in dialog order: zone B, rack 5, empty level. The shelf label
        // checked below is therefore B-5, with no level part.
        scrie("B"); scrie("5", 1); scrie("", 2)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        click(root, "Scanează")
        camera(a, "5941234567890")
        assertTrue(TestApp.asteapta { are(root, "B-5") && are(root, "1 produse puse aici") })
        // SKU-1 appears only once, so the list for the earlier shelf is no longer shown next to
        // the new one.
        assertEquals(1, texte(root).count { it == "SKU-1" })
        // Fără cod de bare: căutarea în modul pick întoarce SKU-ul.
        click(root, "Caută după SKU")
        // The search screen must be started for a result and with pick=true, so that it returns a
        // sku instead of opening the product.
        val cerere = shadowOf(a).nextStartedActivityForResult
        assertTrue(cerere.intent.getBooleanExtra("pick", false))
        val cauta = porneste<SearchActivity>(cerere.intent)
        toate(cauta.window.decorView).filterIsInstance<EditText>().first().setText("geaca")
        // Moving the clock 400 ms lets the delayed search run; the query goes out as q=geaca.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(cerut("GET", "/api/product-search") { it.endsWith("q=geaca") })
        assertTrue(TestApp.asteapta { are(cauta.window.decorView, "Geacă") })
        click(cauta.window.decorView, "SKU-9")
        assertEquals("SKU-9", shadowOf(cauta).resultIntent.getStringExtra("sku"))
        // Delivering the picked sku makes the fill screen post an empty code with sku=SKU-9.
        shadowOf(a).receiveResult(cerere.intent, shadowOf(cauta).resultCode, shadowOf(cauta).resultIntent)
        idle()
        assertTrue(cerut("POST", "/api/locations-fill") { it.endsWith("code=&sku=SKU-9") })
    }

    /**
     * Search opens the product by sku. The product screen shows total stock and one row per shelf,
     * a shelf row opens that shelf by its code, and a rightward swipe finishes the screen.
     */
    @Test fun cautare_deschideProdusul_swipeInapoi() {
        s.ruta("GET", "/api/product-search", 200, """{"products":[{"sku":"SKU-1","title":"Tricou"}]}""")
        s.ruta("GET", "/api/product/SKU-1", 200, """{"sku":"SKU-1","title":"Tricou alb","barcode":"594"}""")
        s.ruta("GET", "/api/product/SKU-1/stock", 200, """{"stock":7,"shelves":[{"code":"R1","name":"A1-1-1","qty":7}]}""")
        val cauta = TestApp.deschide("Caută produs", SearchActivity::class.java)
        toate(cauta.window.decorView).filterIsInstance<EditText>().first().setText("tric")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(TestApp.asteapta { are(cauta.window.decorView, "Tricou") })
        click(cauta.window.decorView, "SKU-1")
        val i = shadowOf(cauta).nextStartedActivity
        assertEquals("SKU-1", i.getStringExtra("sku"))
        val p = porneste<ProductActivity>(i)
        assertTrue(TestApp.asteapta { are(p.window.decorView, "Stoc: 7 buc") })
        assertTrue(are(p.window.decorView, "Tricou alb"))
        // The row text joins the shelf name and the quantity with four spaces, and click matches
        // it exactly.
        click(p.window.decorView, "A1-1-1    7 buc")
        assertEquals("R1", shadowOf(p).nextStartedActivity.getStringExtra("code"))
        // A drag of 590 px to the right (x 10 to 600) in 200 ms, with only 10 px of vertical
        // drift, must be enough to close the product screen.
        val t = android.os.SystemClock.uptimeMillis()
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 300f, 0))
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 600f, 310f, 0))
        assertTrue(p.isFinishing)
    }

    /**
     * Reaches ShelfViewActivity the way a user does: an Inventory scan, then Numără pe raft. The
     * resolve route returns one item with qty 5 and box_damaged 1, which the shelf tests below
     * depend on.
     */
    private fun raft(): ShelfViewActivity {
        s.ruta("GET", "/api/shelf-resolve", 200,
            """{"name":"A1-1-1","items":[{"sku":"SKU-1","qty":5,"title":"Tricou","barcode":"594","box_damaged":1}]}""")
        // Din Inventar: raftul scanat, apoi „Numără pe raft”.
        val inv = TestApp.deschide("Inventar", InventoryActivity::class.java)
        click(inv.window.decorView, "Scanează")
        // R1 is the code the shelf screen later resolves, as the last check confirms.
        camera(inv, "R1")
        assertTrue(TestApp.asteapta { are(inv.window.decorView, "Numără pe raft") })
        click(inv.window.decorView, "Numără pe raft")
        // Inventory starts the shelf screen with a plain startActivity, not for a result.
        val a = porneste<ShelfViewActivity>(shadowOf(inv).nextStartedActivity)
        assertTrue(TestApp.asteapta { are(a.window.decorView, "SKU-1") })
        assertTrue(cerut("GET", "/api/shelf-resolve") { it.endsWith("code=R1") })
        return a
    }

    /**
     * The + stepper changes the shown quantity at once but writes only after a delay. A 409 with
     * cere_sursa then asks where the goods came from, and the chosen answer resends the put with
     * sursa.
     */
    @Test fun raft_stepperScrieAmanat_siIntreabaSursaLa409() {
        s.ruta("POST", "/api/shelf-put", 409,
            """{"cere_sursa":true,"sku":"SKU-1","buc":1,"raft":{"code":"R1"},"fara_scadere":[{"code":"nou"}]}""")
        // The retry is expected with this exact query: qty=6 is 5 plus one step, and sursa=nou
        // comes from the chosen option.
        s.ruta("POST", "/api/shelf-put?code=R1&sku=SKU-1&qty=6&intreaba_sursa=1&intreaba_aceeasi=1&sursa=nou", 200, """{"ok":true}""")
        val a = raft()
        val root = a.window.decorView
        click(root, "+")
        assertTrue(are(root, "6"))
        idle()
        // Nothing has been sent yet, even after idling, because the write is delayed.
        assertTrue(s.la("POST", "/api/shelf-put").isEmpty())
        // Moving the clock 1500 ms releases the delayed write, which gets the 409.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog()?.isShowing == true && are(dv(), "MARFĂ NOUĂ") })
        click(dv(), "MARFĂ NOUĂ")
        assertTrue(cerut("POST", "/api/shelf-put") { it.endsWith("&sursa=nou") })
    }

    /**
     * From the item menu, add sends shelf-add, and move is capped at the shelf stock, then asks
     * for a destination from shelf-list. Set sends shelf-put with the new quantity, and Fix cod
     * gives the row's barcode to a SKU picked in search.
     */
    @Test fun raft_cantitate_adauga_muta_seteaza_fixCod() {
        s.ruta("POST", "/api/shelf-add", 200, """{"ok":true}""")
        s.ruta("POST", "/api/shelf-put", 200, """{"ok":true}""")
        s.ruta("POST", "/api/shelf-transfer", 200, """{"ok":true}""")
        s.ruta("POST", "/api/barcode-override", 200, """{"ok":true}""")
        s.ruta("GET", "/api/shelf-list", 200, """{"shelves":[{"code":"R1","name":"A1-1-1"},{"code":"R2","name":"B2"}]}""")
        val a = raft()
        val root = a.window.decorView
        click(root, "Tricou"); alege("Cantitate (adaugă / mută / setează)")
        scrie("3"); click(dv(), "OK")
        assertTrue(cerut("POST", "/api/shelf-add") { it.contains("code=R1&sku=SKU-1&qty=3&intreaba_sursa=1") })
        // Mutarea e plafonată la stocul de pe raft.
        click(root, "Tricou"); alege("Cantitate (adaugă / mută / setează)")
        click(dv(), "Mută"); scrie("9"); click(dv(), "OK")
        // 9 is more than the 5 on the shelf, so OK leaves the dialog open.
        assertTrue(dialog().isShowing)
        scrie("2"); click(dv(), "OK")
        assertTrue(TestApp.asteapta { are(dv(), "B2") })
        click(dv(), "B2")
        // Choosing B2 sends its code R2, so the transfer names shelf codes, not shelf names.
        assertTrue(cerut("POST", "/api/shelf-transfer") { it.endsWith("from_code=R1&to_code=R2&sku=SKU-1&qty=2") })
        // Tapping the quantity 5 opens the dialog that offers Setează and Fix cod.
        click(root, "5")
        click(dv(), "Setează"); scrie("0"); click(dv(), "OK")
        assertTrue(cerut("POST", "/api/shelf-put") { it.contains("qty=0") })
        // Fix cod: produsul ales în căutare primește codul rândului.
        click(root, "5"); click(dv(), "Fix cod")
        val cerere = shadowOf(a).nextStartedActivityForResult
        assertTrue(cerere.intent.getBooleanExtra("pick", false))
        // The pick result is delivered directly, without building a search screen.
        shadowOf(a).receiveResult(cerere.intent, Activity.RESULT_OK, Intent().putExtra("sku", "SKU-2"))
        // The barcode 594 comes from the resolved item, and the sku from the pick.
        assertTrue(cerut("POST", "/api/barcode-override") { it.endsWith("sku=SKU-2&barcode=594") })
    }

    @Test fun raft_deteriorat_retur_cutie_redenumire_stergere() {
        s.ruta("POST", "/api/shelf-damage", 200, """{"ok":true}""")
        s.ruta("POST", "/api/shelf-return", 200, """{"ok":true}""")
        s.ruta("POST", "/api/box-damaged-taken", 200, """{"left":0}""")
        s.ruta("POST", "/api/shelf-define", 200, """{"ok":true}""")
        s.ruta("DELETE", "/api/shelf-code", 200, """{"ok":true}""")
        val a = raft()
        val root = a.window.decorView
        // The CUTIE DET. mark appears because the resolved item has box_damaged 1.
        assertTrue(are(root, "CUTIE DET."))
        click(root, "Tricou"); alege("Deteriorat…"); scrie("2")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(cerut("POST", "/api/shelf-damage") { it.endsWith("shelf_code=R1&sku=SKU-1&qty=2") })
        // The second field of the return dialog holds the order number, which is sent as
        // order=CMD7.
        click(root, "Tricou"); alege("Retur pe raft…"); scrie("1"); scrie("CMD7", 1)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(cerut("POST", "/api/shelf-return") { it.endsWith("shelf_code=R1&sku=SKU-1&qty=1&order=CMD7") })
        click(root, "Tricou"); alege("Cutie deteriorată luată")
        // This action has no dialog: picking it sends qty=1 right away.
        assertTrue(cerut("POST", "/api/box-damaged-taken") { it.endsWith("shelf_code=R1&sku=SKU-1&qty=1") })
        click(root, "Redenumește"); scrie("A1-1-2")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(cerut("POST", "/api/shelf-define") { it.endsWith("code=R1&name=A1-1-2") })
        // The activity's name changes to the new name once the request has gone out.
        assertTrue(TestApp.asteapta { a.name == "A1-1-2" })
        click(root, "Șterge raftul")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(cerut("DELETE", "/api/shelf-code") { it.endsWith("code=R1") })
        // Deleting the shelf closes its screen.
        assertTrue(TestApp.asteapta { a.isFinishing })
    }

    /**
     * An unknown code in Inventory opens the define dialog. After it is named, the screen shows
     * the name, and Numără pe raft starts ShelfViewActivity with the scanned code, not the name.
     */
    @Test fun inventar_definesteRaftNou_apoiNumaraPeRaft() {
        s.ruta("GET", "/api/shelf-resolve", 404, """{"detail":"necunoscut"}""")
        s.ruta("POST", "/api/shelf-define", 200, """{"ok":true}""")
        val a = TestApp.deschide("Inventar", InventoryActivity::class.java)
        val root = a.window.decorView
        click(root, "Scanează")
        camera(a, "R9")
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog()?.isShowing == true })
        scrie("C3-2")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(cerut("POST", "/api/shelf-define") { it.endsWith("code=R9&name=C3-2") })
        assertTrue(TestApp.asteapta { are(root, "C3-2") })
        click(root, "Numără pe raft")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(ShelfViewActivity::class.java.name, i.component?.className)
        assertEquals("R9", i.getStringExtra("code"))
    }
}
