/*
 * Robolectric tests for returns reached from the home screen and for ReturBatchActivity, along
 * with the line sheet, the order photo, label reprint and the recent list. Each test sets replies
 * with s.ruta, drives the UI through cauta, atinge and alege, and checks the paths or JSON bodies
 * of the recorded requests. ReturStore is shared across activities, so it is emptied before and
 * after every test. Setup also stores a station, which later shows up as the station parameter and
 * in dialog titles.
 */
package ro.norleza.awbscanner

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Returns from the home screen, returns in a lot, the line sheet, photo, reprint and recents. */
@RunWith(RobolectricTestRunner::class)
class AcasaReturTest {
    private lateinit var s: ServerStandIn
    /**
     * A return for order 200 with one line, S1, of 2 pieces.
     */
    private val retur = """{"order":"200","awb":"12345678901","is_return":true,"items":[{"sku":"S1","title":"Tricou","qty":2}]}"""

    @Before fun inainte() {
        s = TestApp.server(); Pal.app = TestApp.ctx
        Statia.intrebat = true; Prefs.setStatie(TestApp.ctx, "Teliu")
        // ReturStore outlives activities, so leftovers from another test are wiped first.
        ReturStore.goleste()
        s.ruta("GET", "/api/scan/RET1", 200, retur)
        s.ruta("GET", "/api/scan/AWB1", 200, """{"order":"100","awb":"AWB1","store":"Magazin","items":[
            {"sku":"S2","title":"Cana","qty":1,"shelves":[{"code":"R2","name":"B-02","qty":5,"box_damaged":1},{"code":"R3","name":"B-03","qty":1}]}]}""")
    }

    @After fun dupa() { ReturStore.goleste(); s.opreste() }

    private fun acasa(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun cauta(a: MainActivity, cod: String) {
        // a background call of an earlier test, whose server is gone, may have opened the breaker
        Breaker.succes(TestApp.ctx)
        a.b.input.setText(cod); a.b.btnLookup.performClick()
        assertTrue(TestApp.asteapta { !a.lookupBusy })
    }

    private fun atinge(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun alege(eticheta: String) {
        val d = shadowOf(dialog())
        d.clickOnItem(d.items.indexOfFirst { it.toString().startsWith(eticheta) })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits for at least n requests of method met to cale, then returns them all.
     */
    private fun cereri(met: String, cale: String, n: Int = 1) = TestApp.asteapta { s.la(met, cale).size >= n }.let { s.la(met, cale) }

    /**
     * Returns the first text view under v whose text starts with t, and throws if there is none.
     */
    private fun text(v: View, t: String): TextView = TestApp.texte(v).first { it.text.toString().startsWith(t) }

    @Test fun returulSePunePeRaftSauDirectCuCoadaOffline() {
        s.ruta("POST", "/api/shelf-return", 200, """{"shelf":"R-09"}""")
        s.ruta("GET", "/api/scan/RF9", 200, """{"is_shelf":true,"code":"RF9","shelf":"R-09"}""")
        // The direct return fails with 500, so the request ends up in the offline store.
        s.ruta("POST", "/api/scan/RET1/pick-item", 500, "{}")
        val a = acasa()
        cauta(a, "RET1")
        assertEquals("RETUR · 200", a.b.order.text.toString())
        // Tapping a return line offers a choice, and putting the piece on a shelf waits for a
        // shelf scan.
        atinge(a.b.itemsBox.findViewWithTag("s1")); alege("Pune pe raft")
        cauta(a, "RF9")
        // Scanning RF9 places one piece of S1 from order 200 on that shelf.
        assertEquals("/api/shelf-return?shelf_code=RF9&sku=S1&qty=1&order=200", cereri("POST", "/api/shelf-return").single().path)
        assertTrue(TestApp.asteapta { a.pickedQty["s1"] == 1 })
        atinge(a.b.itemsBox.findViewWithTag("s1")); alege("Retur direct")
        // A direct return sends the line's full qty of 2 at once, and the failed call raises the
        // offline count to 1.
        assertEquals("/api/scan/RET1/pick-item?sku=s1&qty=2&order=200", cereri("POST", "/api/scan/RET1/pick-item").first().path)
        assertTrue(TestApp.asteapta { Offline.numara(TestApp.ctx) == 1 })
    }

    @Test fun douaRetururiLaRandDeschidReturulInLotCareSePlanificaSiSeTrimite() {
        // The second return reuses the first reply with order 201.
        s.ruta("GET", "/api/scan/RET2", 200, retur.replace("200", "201"))
        s.ruta("GET", "/api/scan/S1", 200, """{"kind":"product","sku":"S1","title":"Tricou"}""")
        s.ruta("POST", "/api/shelf-return", 200, """{"shelf":"R-01","shelf_code":"X1"}""")
        s.ruta("GET", "/api/scan/RET2/retur-tot", 200, """{"mesaj":"1 bucată rămasă"}""")
        s.ruta("POST", "/api/scan/RET2/retur-tot", 200, """{"puse":1}""")
        val a = acasa()
        // Two return lookups in a row hand both codes, in scan order, to the batch screen.
        cauta(a, "RET1"); cauta(a, "RET2")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(listOf("RET1", "RET2"), i.getStringArrayListExtra("coduri_retur"))
        val r = Robolectric.buildActivity(ReturBatchActivity::class.java, i).setup().get()
        // The batch screen loads the last return, and cautari at 0 means no lookup is still in
        // flight.
        assertTrue(TestApp.asteapta { ReturStore.comanda == "201" && ReturStore.cautari.get() == 0 })
        HardwareScan.ascultator(r)!!.invoke("S1")
        val put = cereri("POST", "/api/shelf-return").single().path!!
        // A product scan with no shelf chosen is sent with an empty shelf_code, implicit=1, the
        // station and a cid.
        assertTrue(put, put.startsWith("/api/shelf-return?shelf_code=&sku=S1&qty=1&order=201&station=Teliu&implicit=1&cid="))
        // The single scan entry must reach the TRIMIS state.
        assertTrue(TestApp.asteapta { ReturStore.scanari.singleOrNull()?.stare == ReturStore.TRIMIS })
        text(r.window.decorView, "TOT RETURUL").performClick()
        // The whole-return button first fetches a plan and shows its mesaj in a confirmation
        // dialog.
        assertTrue(TestApp.asteapta { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString()?.startsWith("1 bucată rămasă") } == true })
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val plan = cereri("GET", "/api/scan/RET2/retur-tot").single().path!!
        // The plan lists the scanned lot as sku:count, here s1:1 encoded as s1%3A1.
        assertTrue(plan, plan.contains("station=Teliu") && plan.contains("lot=s1%3A1"))
        cereri("POST", "/api/scan/RET2/retur-tot")
        // After the POST, ultimaStare pairs the order with the puse count from the reply.
        assertTrue(TestApp.asteapta { ReturStore.ultimaStare == ("201" to 1) })
        text(r.window.decorView, "OPREȘTE RETURUL").performClick()
        // Stopping clears the current order, and back then finishes the screen.
        assertEquals(null, ReturStore.comanda)
        r.onBackPressedDispatcher.onBackPressed()
        assertTrue(r.isFinishing)
    }

    @Test fun returInLotDinMeniuDeschideReturulScanatSiNuIeseCatTimpSeTrimite() {
        val r = TestApp.deschide("Retur în lot", ReturBatchActivity::class.java)
        // ecran reads the texts under box again on every call, so each check sees the current
        // screen.
        val ecran = { TestApp.texte(r.findViewById(R.id.box)!!).map { it.text.toString() } }
        assertEquals("Scanează AWB-ul unui retur sau produsele returnate", ecran().first())
        HardwareScan.ascultator(r)!!.invoke("RET1")
        assertTrue(TestApp.asteapta { ecran().first() == "Retur 200 · AWB 12345678901" })
        // RET1 is looked up exactly once.
        assertEquals(1, s.la("GET", "/api/scan/RET1").size)
        // A positive cautari counts as a lookup in flight, and back must not finish the screen
        // meanwhile. The counter is decremented again afterwards.
        ReturStore.cautari.incrementAndGet()
        r.findViewById<View>(R.id.btnBack)!!.performClick()
        assertFalse(r.isFinishing)
        ReturStore.cautari.decrementAndGet()
    }

    @Test fun fisaLinieiIaDePeRaftPlaseazaSiScadeCutiaDeteriorata() {
        s.ruta("POST", "/api/scan/AWB1/pick-item", 200, "{}")
        s.ruta("POST", "/api/scan/AWB1/pick", 200, "{}")
        s.ruta("POST", "/api/scan/AWB1/pick-from-shelf", 200, "{}")
        // Replaces the setup reply for AWB1 with one that also carries pick info.
        s.ruta("GET", "/api/scan/AWB1", 200, """{"order":"100","awb":"AWB1","pick":{"picked_by":"ana"},"items":[
            {"sku":"S2","title":"Cana","qty":1,"shelves":[{"code":"R2","name":"B-02","qty":5,"box_damaged":1},{"code":"R3","name":"B-03","qty":1}]}]}""")
        s.ruta("POST", "/api/box-damaged-taken", 200, """{"left":0}""")
        s.ruta("POST", "/api/scan/AWB1/place", 200, """{"location":{"label":"Z1-R2-3"}}""")
        val a = acasa()
        cauta(a, "AWB1")
        val rand = a.b.itemsBox.findViewWithTag<View>("s2")
        atinge(rand)
        val fisa = dialog()
        // The chip on the R2 row marks that shelf's damaged box.
        val chip = text(fisa.window!!.decorView, "CUTIE DET.")
        chip.performClick(); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming sends one damaged-box take for R2, and with left 0 in the reply the chip is
        // hidden.
        assertEquals("/api/box-damaged-taken?shelf_code=R2&sku=S2&qty=1", cereri("POST", "/api/box-damaged-taken").single().path)
        assertTrue(TestApp.asteapta { chip.visibility == View.GONE })
        // iau presses IAU on the sheet, types the quantity into the dialog that opens and confirms
        // it.
        fun iau(n: String) {
            TestApp.texte(fisa.window!!.decorView).first { it.text == "IAU" }.performClick()
            val cant = dialog()
            (TestApp.texte(cant.window!!.decorView).first { it is EditText } as EditText).setText(n)
            cant.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
        }
        // more than the shelf holds: the field's error is shown and nothing is sent
        iau("7")
        // The limit named in the toast is the 5 pieces that the reply lists for R2.
        assertEquals("Pe raft sunt doar 5", ShadowToast.getTextOfLatestToast())
        iau("1")
        // The second try, with 1 piece, is the only one that reaches pick-from-shelf, taken from
        // shelf R2.
        assertEquals("/api/scan/AWB1/pick-from-shelf?sku=S2&shelf_code=R2&qty=1", cereri("POST", "/api/scan/AWB1/pick-from-shelf").single().path)
        text(fisa.window!!.decorView, "Plasează").performClick()
        val pl = dialog()
        val campuri = TestApp.texte(pl.window!!.decorView).filterIsInstance<EditText>()
        // The three place fields take zone, rack and level, in that order.
        campuri.zip(listOf("Z1", "R2", "3")).forEach { (c, t) -> c.setText(t) }
        pl.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("/api/scan/AWB1/place?sku=S2&zone=Z1&rack=R2&level=3", cereri("POST", "/api/scan/AWB1/place").single().path)
    }

    @Test fun pozaSiRetiparireaEticheteiLaStatiaCuImprimanta() {
        // The station is listed among the printer stations, which the reprint dialog below relies
        // on.
        Prefs.setPrintStatii(TestApp.ctx, """["Teliu"]""")
        s.ruta("POST", "/api/scan-photo", 200, "{}")
        s.ruta("POST", "/api/print-statie/reprint", 200, """{"id":"J5","stare":"in_coada"}""")
        val a = acasa()
        cauta(a, "AWB1")
        a.b.btnFoto.performClick()
        // the camera opens once the permission is granted
        val cerere = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), cerere.requestedPermissions.toList())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).nextStartedActivityForResult.intent.action)
        shadowOf(TestApp.ctx as Application).grantPermissions(Manifest.permission.CAMERA)
        a.onRequestPermissionsResult(cerere.requestCode, cerere.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val f = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, f.intent.action)
        shadowOf(a).receiveResult(f.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        // The returned 4x4 bitmap is sent as base64 together with the order number.
        val poza = JSONObject(cereri("POST", "/api/scan-photo").single().body.readUtf8())
        assertEquals("100", poza.getString("order")); assertTrue(poza.getString("image_b64").isNotBlank())
        a.b.btnActions.performClick(); alege("Retipărește")
        assertTrue(TestApp.asteapta { shadowOf(dialog()).title?.toString() == "Retipărește eticheta · Teliu" })
        // The dialog title names the station, and the neutral button is pressed.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val rp = cereri("POST", "/api/print-statie/reprint", 2).map { JSONObject(it.body.readUtf8()) }
        // Of the two reprint POSTs, the first has proba set and the second has direct, with the
        // AWB as cod and the order as comanda.
        assertTrue(rp[0].getBoolean("proba")); assertTrue(rp[1].getBoolean("direct"))
        assertEquals("AWB1", rp[1].getString("cod")); assertEquals("100", rp[1].getString("comanda"))
    }

    @Test fun comandaSiProdusulRecentSeRedeschid() {
        s.ruta("GET", "/api/scan/S1", 200, """{"kind":"product","sku":"S1"}""")
        s.ruta("GET", "/api/product/S1", 200, """{"sku":"S1","title":"Tricou"}""")
        s.ruta("GET", "/api/product/S1/stock", 200, """{"stock":4,"shelves":[]}""")
        val a = acasa()
        cauta(a, "S1")
        val p = Robolectric.buildActivity(ProductActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // The product screen must show the stock value from the stock endpoint.
        assertTrue(TestApp.asteapta { TestApp.texte(p.findViewById(R.id.box)!!).any { it.text == "Stoc: 4 buc" } })
        cauta(a, "AWB1")
        // A new home screen lists the last order first and the earlier product second, each as one
        // text row.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().let { b2 ->
            assertEquals(listOf("🧾 100  ·  Magazin", "📦 S1  ·  Tricou"), TestApp.texte(b2.b.recentBox).map { it.text.toString() })
            TestApp.texte(b2.b.recentBox).first { it.text.contains("100") }.performClick()
            val i = shadowOf(b2).nextStartedActivity
            // The order row passes its AWB and store to the detail screen, which then loads its
            // lines.
            assertEquals("AWB1", i.getStringExtra("code")); assertEquals("Magazin", i.getStringExtra("store"))
            val d = Robolectric.buildActivity(OrderDetailActivity::class.java, i).setup().get()
            assertTrue(TestApp.asteapta { TestApp.texte(d.findViewById(R.id.box)!!).any { it.text.startsWith("S2 · Cana") } })
            TestApp.texte(b2.b.recentBox).first { it.text.contains("S1") }.performClick()
            val ip = shadowOf(b2).nextStartedActivity
            assertEquals(ProductActivity::class.java.name, ip.component!!.className); assertEquals("S1", ip.getStringExtra("sku"))
            val p2 = Robolectric.buildActivity(ProductActivity::class.java, ip).setup().get()
            assertTrue(TestApp.asteapta { TestApp.texte(p2.findViewById(R.id.box)!!).any { it.text == "Tricou" } })
            // Each ProductActivity fetches the product once, so two screens mean two GETs.
            assertEquals(2, s.la("GET", "/api/product/S1").size)
        }
    }
}
