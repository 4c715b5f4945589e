/*
 * Robolectric tests for the home screen's code lookup on MainActivity. Each test registers canned
 * replies with s.ruta, builds a fresh activity, types a code and presses lookup through cauta. It
 * then checks the order card and the exact paths of the POST requests that s.la recorded. Setup
 * marks the station question as asked and stores a station, which later appears as the statie
 * parameter. Breaker, PickQueue and Offline keep state outside the activity, so the tests that
 * change them reset it themselves.
 */
package ro.norleza.awbscanner

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The home screen's lookup: order card, picking, order actions, returns, recents. */
@RunWith(RobolectricTestRunner::class)
class AcasaLookupTest {
    /**
     * Recreated in every setup and stopped after each test.
     */
    private lateinit var s: ServerStandIn
    /**
     * Default order: S1 needs one piece from a single shelf_code, and S2 needs two pieces spread
     * over two shelves, so the order totals 3 pieces.
     */
    private val comanda = """{"order":"100","awb":"AWB1","store":"Magazin","items":[
        {"sku":"S1","title":"Tricou","qty":1,"shelf":"A-01","shelf_code":"R1"},
        {"sku":"S2","title":"Cana","qty":2,"shelves":[{"code":"R2","name":"B-02","qty":5,"box_damaged":1},{"code":"R3","name":"B-03","qty":1}]}]}"""

    @Before fun inainte() {
        s = TestApp.server(); Pal.app = TestApp.ctx
        Statia.intrebat = true; Prefs.setStatie(TestApp.ctx, "Teliu")
        s.ruta("GET", "/api/scan/AWB1", 200, comanda)
        // All three pick endpoints answer 200 by default. A test that needs another status
        // registers the same route again, and the later reply is the one served.
        for (c in listOf("pick", "pick-item", "pick-from-shelf")) s.ruta("POST", "/api/scan/AWB1/$c", 200, "{}")
    }

    @After fun dupa() = s.opreste()

    private fun acasa(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun cauta(a: MainActivity, cod: String) {
        a.b.input.setText(cod); a.b.btnLookup.performClick()
        // Blocks until lookupBusy clears and fails the test if it never does.
        assertTrue(TestApp.asteapta { !a.lookupBusy })
    }

    /**
     * Rows are tagged with the lowercased sku, so "S2" is found under "s2".
     */
    private fun rand(a: MainActivity, sku: String): View = a.b.itemsBox.findViewWithTag(sku.lowercase())

    private fun atinge(v: View, lung: Boolean = false) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // A long press lets 800 ms of main-looper time pass between down and up so the long-press
        // timeout fires. A plain tap lifts after 50 ms.
        if (lung) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + if (lung) 800 else 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        // Runs the posted work, such as click handlers, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits until at least n POSTs have reached cale, then returns them all. If the wait times
     * out, the shorter list is returned and checks such as single() fail.
     */
    private fun cereri(cale: String, n: Int = 1) = TestApp.asteapta { s.la("POST", cale).size >= n }.let { s.la("POST", cale) }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Picks the item starting with [eticheta] in the latest list dialog. */
    private fun alege(eticheta: String) {
        val d = shadowOf(dialog())
        // indexOfFirst gives -1 when no item starts with the label.
        d.clickOnItem(d.items.indexOfFirst { it.toString().startsWith(eticheta) })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Fills the latest text dialog and confirms it. */
    private fun scrie(t: String) {
        val d = dialog()
        (shadowOf(d).view as EditText).setText(t)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits for the latest dialog's message to equal m, since the message is filled in after a
     * background call.
     */
    private fun asteaptaMesaj(m: String) = assertTrue(TestApp.asteapta { shadowOf(dialog()).message?.toString() == m })

    private fun confirma() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun codulTastatArataComandaSiLiniileSeColecteaza() {
        s.ruta("GET", "/api/scan-settings", 200, """{"pick_complete_guard":true}""")
        s.ruta("GET", "/api/scan/AWB0", 200, """{"order":"99","awb":"AWB0","items":[{"sku":"S9","qty":1}],"picked_items":{"S9":1}}""")
        s.ruta("POST", "/api/scan/AWB0/pick", 200, "{}")
        val a = acasa()
        cauta(a, "AWB0")
        // AWB0 already has its only piece picked, so its status reads complete right after the
        // lookup.
        assertEquals("Completă", a.b.pickStatus.text.toString())
        // the next scan marks the collected, unmarked order before it, with the station
        cauta(a, "AWB1")
        // The mark for AWB0 carries action=picked and auto=1, and it is sent exactly once.
        assertEquals("/api/scan/AWB0/pick?action=picked&auto=1&statie=Teliu", cereri("/api/scan/AWB0/pick").single().path)
        assertEquals(View.VISIBLE, a.b.card.visibility)
        assertEquals("100", a.b.order.text.toString())
        // Nothing of AWB1 is picked yet: 0 of 1 + 2 pieces.
        assertEquals("0 / 3", a.b.pickFraction.text.toString())
        atinge(rand(a, "S2"))
        assertEquals("1 / 3", a.b.pickFraction.text.toString())
        val p = cereri("/api/scan/AWB1/pick-item").last()
        // The sku goes out lowercased, each tap adds qty=1 with the order number, and the request
        // must carry a non-blank X-Op-Id header.
        assertEquals("/api/scan/AWB1/pick-item?sku=s2&qty=1&order=100", p.path)
        assertTrue(p.getHeader("X-Op-Id")!!.isNotBlank())
        atinge(rand(a, "S2"), lung = true)
        // A long press sets the line back to zero and sends qty=0.
        assertEquals("0 / 3", a.b.pickFraction.text.toString())
        assertTrue(cereri("/api/scan/AWB1/pick-item", 2).any { it.path!!.contains("qty=0") })
        // a product scan bumps its line and takes it off its only shelf; the last piece marks the order
        s.ruta("GET", "/api/scan/S1", 200, """{"kind":"product","sku":"S1"}""")
        // The scan is fed straight into the listener that HardwareScan holds for the activity.
        HardwareScan.ascultator(a)!!.invoke("S1"); TestApp.asteapta { !a.lookupBusy }
        // The deduction names R1, the shelf_code of S1, with qty=1.
        assertEquals("/api/scan/AWB1/pick-from-shelf?sku=S1&shelf_code=R1&qty=1", cereri("/api/scan/AWB1/pick-from-shelf").single().path)
        // Two more S2 taps take the total to 3/3, and the resulting mark's path must carry auto,
        // garda and statie.
        atinge(rand(a, "S2")); atinge(rand(a, "S2"))
        val pick = cereri("/api/scan/AWB1/pick").single()
        assertTrue(pick.path!!.contains("auto=1") && pick.path!!.contains("garda=1") && pick.path!!.contains("statie=Teliu"))
        assertTrue(TestApp.asteapta { a.b.pickStatus.text.toString() == "✓ Pregătită" })
        // Once the order is marked, the status button offers the opposite state and asks for a
        // reason.
        assertEquals("Nepregătită", a.b.pickStatusBtn.text.toString())
        a.b.pickStatusBtn.performClick(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Motivul: de ce nu e pregătită?", shadowOf(dialog()).title.toString())
    }

    @Test fun faraRetea_marcareaIntraInCoada_insignaNumara_iarLaRevenireSeTrimiteCuOpulEi() {
        // The mark keeps answering 503 even after the network returns, so it can leave the queue
        // only once this route is replaced.
        s.ruta("POST", "/api/scan/AWB1/pick", 503, "{}")
        val a = acasa()
        cauta(a, "AWB1")
        // The network is cut after the lookup, so every pick from here on has to wait in the
        // offline queues.
        TestApp.retea(false)
        atinge(rand(a, "S1"))
        // The pending badge must show 2 after this single tap.
        assertTrue(TestApp.asteapta { a.b.pending.text.toString() == "⟳ 2" })
        atinge(rand(a, "S2")); atinge(rand(a, "S2"))
        assertTrue(TestApp.asteapta { ShadowToast.getTextOfLatestToast() == "✓ 100 pregătită · în coadă până revine serverul" })
        assertEquals("✓ Pregătită", a.b.pickStatus.text.toString())
        // The badge mirrors Drenor.inAsteptare, while PickQueue holds just the one order mark.
        assertEquals("⟳ ${Drenor.inAsteptare(TestApp.ctx)}", a.b.pending.text.toString())
        assertEquals(1, PickQueue.size(TestApp.ctx))
        // scanned again on a new home screen while the server still refuses the mark: shown as marked
        TestApp.retea(true); Breaker.succes(TestApp.ctx)
        val a2 = acasa()
        cauta(a2, "AWB1")
        assertEquals("✓ Pregătită", a2.b.pickStatus.text.toString())
        s.ruta("POST", "/api/scan/AWB1/pick", 200, "{}")
        // Draining now succeeds, and every mark attempt for AWB1 carried the same X-Op-Id.
        Drenor.ruleazaSincron(TestApp.ctx)
        assertEquals(0, PickQueue.size(TestApp.ctx))
        val marcari = s.la("POST", "/api/scan/AWB1/pick")
        assertTrue(marcari.last().path!!.contains("auto=1"))
        assertEquals(1, marcari.map { it.getHeader("X-Op-Id") }.distinct().size)
        // Offline data outlives the test, so it is cleared for the tests that follow.
        Offline.clear(TestApp.ctx)
    }

    @Test fun refuzulServeruluiLaMarcareNuIntraInCoada() {
        // A 409 with a detail is a refusal: its text is shown, nothing is queued, and the order
        // still has its 3 pieces to go.
        s.ruta("POST", "/api/scan/AWB1/pick", 409, """{"detail":"Comanda e pe hold"}""")
        val a = acasa()
        cauta(a, "AWB1")
        a.b.btnPick.performClick()
        assertTrue(TestApp.asteapta { ShadowToast.getTextOfLatestToast() == "Comanda e pe hold" })
        assertEquals(0, PickQueue.size(TestApp.ctx))
        assertEquals("Mai ai 3 buc.", a.b.pickStatus.text.toString())
    }

    /**
     * Runs on a 360dp-wide xhdpi screen with native graphics, so lineCount and the view widths
     * come from real text measurement.
     */
    @Config(qualifiers = "w360dp-h640dp-xhdpi") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun subsolulCarduluiLa360dp_pregatitaPeUnRand_siCeleTreiButoaneSeVad() {
        val a = acasa()
        cauta(a, "AWB1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, a.b.btnPick.lineCount)
        for (v in listOf(a.b.btnHold, a.b.btnFoto, a.b.btnActions)) {
            assertTrue(v.isShown && v.width > 0)
            // Each button must end within its parent's width.
            assertTrue(v.right <= (v.parent as View).width)
        }
    }

    @Test fun produsGresitPeComandaDaAlarmaIarRaftulScanatScadeUltimaLinie() {
        s.ruta("GET", "/api/scan/S9", 200, """{"kind":"product","sku":"S9"}""")
        s.ruta("GET", "/api/scan/R5", 200, """{"is_shelf":true,"code":"R5","shelf":"C-05"}""")
        val a = acasa()
        cauta(a, "AWB1")
        cauta(a, "S9")
        // S9 is not in the open order, so the lookup reports a wrong product instead of opening
        // the product screen.
        assertTrue(a.b.status.text.toString().startsWith("GREȘIT"))
        assertTrue(shadowOf(dialog()).title.toString().contains("Produs greșit"))
        atinge(rand(a, "S2"))
        // After S2 is touched, a shelf scan deducts one piece of that last touched line from the
        // scanned shelf R5.
        cauta(a, "R5")
        assertEquals("/api/scan/AWB1/pick-from-shelf?sku=s2&shelf_code=R5&qty=1", cereri("/api/scan/AWB1/pick-from-shelf").single().path)
        // A second scan of the same shelf for the same line is refused with a toast.
        cauta(a, "R5")
        assertTrue(ShadowToast.showedToast("Deja scăzut de pe raft (s2)"))
    }

    @Test fun offlineComandaVineDinCacheCuBreakerDeschis() {
        s.ruta("GET", "/api/scan-orders", 200, """{"orders":[{"order":"300","store":"Shop","awb":"AWB3","codes":["AWB3"],"lines":[{"sku":"P1","qty":2}]}]}""")
        val a = acasa()
        // Waits up to 10 s for the first background sync to fill the offline cache from
        // scan-orders.
        assertTrue(TestApp.asteapta(10000) { Offline.lastSync(TestApp.ctx) != null })
        s.ruta("GET", "/api/scan-health", 503, "{}")
        s.ruta("GET", "/api/scan/AWB3", 503, "{}")
        // Health and lookup both fail and the breaker is opened, so the lookup has to be answered
        // from the cache.
        Breaker.esec(TestApp.ctx, "test")
        cauta(a, "AWB3")
        assertEquals("300", a.b.order.text.toString())
        // The single cached line P1 gives "1 produse", marked as coming from the cache.
        assertEquals("1 produse · din cache", a.b.items.text.toString())
        s.ruta("GET", "/api/scan-health", 200, "{}")
        Breaker.succes(TestApp.ctx)
        // Once the breaker closes, its probe thread must end within 8 s, so no probe keeps running
        // into later tests.
        assertTrue(TestApp.asteapta(8000) { Thread.getAllStackTraces().keys.none { it.name == "breaker-sonda" } })
    }

    @Test fun produsulRaftulSiLocatiaDeParfumIsiDeschidEcranele() {
        s.ruta("GET", "/api/scan/P1", 200, """{"kind":"product","sku":"P1"}""")
        s.ruta("GET", "/api/scan/R7", 200, """{"is_shelf":true,"code":"R7","shelf":"D-07"}""")
        s.ruta("GET", "/api/scan/PL1", 200, """{"is_shelf":true,"code":"PL1","shelf":"Palet 1","station":"${Parfum.STATIE}","rol":"palet"}""")
        val a = acasa()
        cauta(a, "P1")
        // Each lookup starts one activity, and nextStartedActivity returns them in order with sku,
        // code or cod as the extra.
        val p = shadowOf(a).nextStartedActivity
        assertEquals(ProductActivity::class.java.name, p.component!!.className); assertEquals("P1", p.getStringExtra("sku"))
        cauta(a, "R7")
        val r = shadowOf(a).nextStartedActivity
        assertEquals(ShelfViewActivity::class.java.name, r.component!!.className); assertEquals("R7", r.getStringExtra("code"))
        cauta(a, "PL1")
        val l = shadowOf(a).nextStartedActivity
        assertEquals(ParfumLocatieActivity::class.java.name, l.component!!.className); assertEquals("PL1", l.getStringExtra("cod"))
        // the camera's code goes through the same lookup
        a.b.btnCamera.performClick()
        val cam = shadowOf(a).nextStartedActivityForResult
        assertEquals(CameraScanActivity::class.java.name, cam.intent.component!!.className)
        // The code extra of the camera result goes through the normal lookup, so the card must
        // show order 100.
        shadowOf(a).receiveResult(cam.intent, android.app.Activity.RESULT_OK, Intent().putExtra("code", "AWB1"))
        assertTrue(TestApp.asteapta { a.b.order.text.toString() == "100" })
    }

    @Test fun actiunileComenzii() {
        s.ruta("POST", "/api/scan/AWB1/unpick", 200, "{}")
        s.ruta("POST", "/api/scan/AWB1/pick-rest", 200, "{}")
        s.ruta("GET", "/api/scan-cancel-reasons", 200, """{"reasons":[{"code":"client","label":"Clientul a renunțat"}]}""")
        s.ruta("POST", "/api/scan/AWB1/cancel", 200, """{"mesaj":"ok"}""")
        s.ruta("POST", "/api/scan/AWB1/regen", 200, """{"confirmare":"K9","awb":"AWB9"}""")
        s.ruta("POST", "/api/scan/AWB1/hold", 200, "{}")
        val a = acasa()
        cauta(a, "AWB1")
        a.b.btnActions.performClick(); alege("Nepregătită"); scrie("lipsă cutie")
        // The reason is form-encoded in UTF-8: spaces become + and ă becomes %C4%83.
        assertEquals("/api/scan/AWB1/unpick?reason=lips%C4%83+cutie&order=100", cereri("/api/scan/AWB1/unpick").single().path)
        // Waits for each action to finish before the next menu is opened.
        TestApp.asteapta { !a.lookupBusy }
        a.b.btnActions.performClick(); alege("Lipsă marfă pe rest"); alege("S1")
        // Reporting missing stock on the rest of the order lets the user pick line S1 and adds
        // lipsa=1.
        assertTrue(cereri("/api/scan/AWB1/pick-rest").single().path!!.endsWith("order=100&sku=S1&lipsa=1"))
        TestApp.asteapta { !a.lookupBusy }
        a.b.btnActions.performClick(); alege("Închide restul")
        // Three pick-rest calls are expected. The ones after the first, which come from closing
        // the rest, carry sari=1.
        assertTrue(cereri("/api/scan/AWB1/pick-rest", 3).drop(1).all { it.path!!.contains("sari=1") })
        TestApp.asteapta { !a.lookupBusy }
        assertTrue(TestApp.asteapta { ShadowToast.showedToast("Restul comenzii 100 închis") })
        // A refused close shows the refusal, not the success message.
        s.ruta("POST", "/api/scan/AWB1/pick-rest", 409, """{"detail":"Rest: deja închis"}""")
        a.b.btnActions.performClick(); alege("Închide restul")
        assertTrue(TestApp.asteapta { ShadowToast.getTextOfLatestToast() == "Rest: deja închis" })
        TestApp.asteapta { !a.lookupBusy }
        a.b.btnActions.performClick(); alege("Anulează AWB")
        TestApp.asteapta { shadowOf(dialog()).items?.firstOrNull()?.toString() == "Clientul a renunțat" }
        alege("Clientul"); asteaptaMesaj("ok"); confirma()
        // Cancel sends two POSTs. The first has apply=false and its mesaj is shown for
        // confirmation. The second has apply=true and the chosen reason code.
        val anul = cereri("/api/scan/AWB1/cancel", 2).map { JSONObject(it.body.readUtf8()) }
        assertEquals(listOf(false, true), anul.map { it.getBoolean("apply") }); assertEquals("client", anul[1].getString("reason"))
        // Regen asks for the parcel count and then a reason in two text dialogs, and posts twice.
        // The second body repeats confirmare from the first reply.
        a.b.btnActions.performClick(); alege("Regenerează"); scrie("2"); scrie("colet rupt")
        asteaptaMesaj("Regenerezi AWB-ul cu 2 colete?"); confirma()
        val reg = JSONObject(cereri("/api/scan/AWB1/regen", 2)[1].body.readUtf8())
        assertEquals(2, reg.getInt("parcels")); assertEquals("K9", reg.getString("confirmare"))
        TestApp.asteapta { !a.lookupBusy }
        a.b.btnHold.performClick(); scrie("adresă greșită")
        assertEquals("/api/scan/AWB1/hold?reason=adres%C4%83+gre%C8%99it%C4%83&order=100", cereri("/api/scan/AWB1/hold").single().path)
        TestApp.asteapta { !a.lookupBusy }
        a.onBackPressedDispatcher.onBackPressed()
        // Back from a looked-up order hides the card.
        assertEquals(View.GONE, a.b.card.visibility)
    }
}
