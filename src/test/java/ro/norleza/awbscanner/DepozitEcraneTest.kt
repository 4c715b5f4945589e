package ro.norleza.awbscanner

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Ecranele de depozit din Azi în depozit: punere la raft, stoc de verificat, trasee, magazine. */
@RunWith(RobolectricTestRunner::class)
class DepozitEcraneTest {
    private val s = TestApp.server().also {
        Pal.app = TestApp.ctx // până vine AwbApp pe main
        val cm = TestApp.ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
    @After fun gata() = s.opreste()

    private fun texte(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texte(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun text(root: View, t: String) = texte(root).firstOrNull { it.text.toString().contains(t) }
    /** Așteaptă textul pe ecran și apasă pe el (sau pe primul părinte clicabil). */
    private fun apasa(root: View, t: String) {
        assertTrue("lipsește „$t” " + texte(root).map { it.text } + s.cereri.map { it.path }, TestApp.asteapta { text(root, t) != null })
        var v: View = text(root, t)!!
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }
    private fun ecran(a: Activity) = a.window.decorView
    private fun <T : Activity> porneste(c: Class<T>, i: Intent? = null) =
        Robolectric.buildActivity(c, i ?: Intent(TestApp.ctx, c)).setup().get()
    private fun dialog(): AlertDialog {
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog()?.isShowing == true })
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
    private fun cerere(metoda: String, cale: String) = TestApp.asteapta { s.la(metoda, cale).isNotEmpty() }
        .let { assertTrue("$metoda $cale netrimis", it); s.la(metoda, cale).last() }

    @Test fun aziDeschideSarcinile() {
        s.ruta("GET", "/api/warehouse-today", 200,
            """{"staging":{"qty":5,"aged_qty":0},"discrepancies":2,"open_waves":[{"id":1}]}""")
        val azi = porneste(TodayActivity::class.java)
        for ((rand, tinta) in listOf("de pus la raft" to PutawayActivity::class.java,
                "stoc de verificat" to DiscrepancyActivity::class.java, "trasee de picking" to WaveActivity::class.java)) {
            apasa(ecran(azi), rand)
            assertEquals(tinta.name, shadowOf(azi).nextStartedActivity.component?.className)
            Thread.sleep(950) // BazaActivity ignoră pornirile repetate sub 900 ms
        }
    }

    @Test fun punereLaRaft_scoateDinAsteptare() {
        s.ruta("GET", "/api/staging", 200, """{"items":[{"sku":"HA-1","title":"Cana","qty":4,"days":3}]}""")
        s.ruta("POST", "/api/staging-drop", 200, "{}")
        val a = porneste(PutawayActivity::class.java)
        assertTrue(TestApp.asteapta { text(ecran(a), "ÎN AȘTEPTARE (4 buc)") != null })
        apasa(ecran(a), "Cana")
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val r = cerere("POST", "/api/staging-drop")
        assertEquals("/api/staging-drop?sku=HA-1&qty=4&reason=deja_pe_raft", r.path)
        assertEquals("Bearer T", r.getHeader("Authorization"))
    }

    @Test fun stocDeVerificat_masterDupaRafturi() {
        s.ruta("GET", "/api/stock-discrepancy", 200,
            """{"items":[{"sku":"HA-1","title":"Cana","shelf_qty":3,"master_qty":5,"shelves":[{"code":"C1","name":"A1","qty":3}]}]}""")
        s.ruta("POST", "/api/product/HA-1/stock", 200, "{}")
        val a = porneste(DiscrepancyActivity::class.java)
        assertTrue(TestApp.asteapta { text(ecran(a), "HA-1 · rafturi 3 · master 5") != null })
        assertNotNull(text(ecran(a), "-2"))
        apasa(ecran(a), "Cana")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("/api/product/HA-1/stock?qty=3&apply=true", cerere("POST", "/api/product/HA-1/stock").path)
        assertTrue(TestApp.asteapta { s.la("GET", "/api/stock-discrepancy").size == 2 })
    }

    @Test fun trasee_deschideIaTrimiteInchide() {
        s.ruta("GET", "/api/wave-list", 200, """{"waves":[{"id":7,"name":"Dimineata","orders":2,"qty":3,"picked":1}]}""")
        s.ruta("GET", "/api/wave/7", 200,
            """{"id":7,"name":"Dimineata","lines":[{"sku":"HA-2","title":"Farfurie","qty":2,"picked":1,"shelf":"A1"}]}""")
        for (c in listOf("pick", "email-sheet", "close")) s.ruta("POST", "/api/wave/7/$c", 200, """{"to":"sef@x.ro"}""")
        val a = porneste(WaveActivity::class.java)
        apasa(ecran(a), "Dimineata")
        apasa(ecran(a), "Farfurie")
        assertEquals("/api/wave/7/pick?sku=HA-2&qty=1", cerere("POST", "/api/wave/7/pick").path)
        assertTrue(TestApp.asteapta { s.la("GET", "/api/wave/7").size == 2 })
        apasa(ecran(a), "Foaia pe email")
        cerere("POST", "/api/wave/7/email-sheet")
        assertTrue(TestApp.asteapta { s.la("GET", "/api/wave/7").size == 3 })
        apasa(ecran(a), "Închide traseul")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        cerere("POST", "/api/wave/7/close")
        assertTrue(TestApp.asteapta { s.la("GET", "/api/wave-list").size == 2 })
    }

    @Test fun traseuNou_trimiteComenzile() {
        s.ruta("GET", "/api/wave-list", 200, """{"waves":[]}""")
        s.ruta("POST", "/api/wave-create", 200, """{"id":9}""")
        s.ruta("GET", "/api/wave/9", 200, """{"id":9,"lines":[]}""")
        val a = porneste(WaveActivity::class.java)
        apasa(ecran(a), "Traseu nou")
        val d = dialog()
        val campuri = texte(d.window!!.decorView).filterIsInstance<android.widget.EditText>()
        campuri[0].setText("Seara"); campuri[1].setText("C-1, C-2\nC-3")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("/api/wave-create?codes=C-1%2CC-2%2CC-3&name=Seara", cerere("POST", "/api/wave-create").path)
        cerere("GET", "/api/wave/9")
    }

    @Test fun magazine_toateAlegeMagazinul() {
        s.ruta("GET", "/api/scan-stores", 200,
            """{"stores":[{"code":"emag","name":"eMag","products":10},{"code":"shop","name":"Shop Ro","products":3}]}""")
        s.ruta("GET", "/api/store-products", 200, """{"products":[{"sku":"HA-3","title":"Lampa","qty":0}]}""")
        val a = porneste(StoreBrowseActivity::class.java)
        assertEquals("/api/store-products?store=emag&q=&limit=100&offset=0", cerere("GET", "/api/store-products").path)
        assertTrue(TestApp.asteapta { text(ecran(a), "fără stoc") != null })
        apasa(ecran(a), "Toate magazinele (2)")
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog()?.isShowing == true })
        val foaie: Dialog = ShadowDialog.getLatestDialog()
        apasa(foaie.window!!.decorView, "Shop Ro")
        assertTrue(!foaie.isShowing)
        assertTrue(TestApp.asteapta { s.la("GET", "/api/store-products").size == 2 })
        assertEquals("/api/store-products?store=shop&q=&limit=100&offset=0", s.la("GET", "/api/store-products")[1].path)
    }

    @Test fun primire_scanCuCantitateSiBax() {
        s.ruta("GET", "/api/scan/HA-4", 200, """{"kind":"product","sku":"HA-4","title":"Vaza"}""")
        s.ruta("POST", "/api/staging-in", 200, """{"pending":6}""")
        s.ruta("POST", "/api/bax", 200, "{}")
        val a = porneste(PrimireActivity::class.java)
        apasa(ecran(a), "Tastează SKU")
        var d = dialog()
        texte(d.window!!.decorView).filterIsInstance<android.widget.EditText>()[0].setText("HA-4")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog() !== d && ShadowDialog.getLatestDialog()?.isShowing == true })
        d = dialog()
        apasa(d.window!!.decorView, "×6")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("/api/staging-in?sku=HA-4&qty=6", cerere("POST", "/api/staging-in").path)
        assertTrue(TestApp.asteapta { text(ecran(a), "PRIMITE ACUM") != null })
        apasa(ecran(a), "BAX nou")
        d = dialog()
        val f = texte(d.window!!.decorView).filterIsInstance<android.widget.EditText>()
        f[0].setText("BX-1"); f[1].setText("HA-4"); f[2].setText("40")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("/api/bax?barcode=BX-1&sku=HA-4&qty=40", cerere("POST", "/api/bax").path)
    }

    @Test fun containere_reconciliereCuUrmatorul() {
        s.ruta("GET", "/api/container-expected", 200, """{"containers":[{"ref":"C43","skus":2,"expected_qty":10,"received_qty":4},
            {"ref":"C44","arrived_at":"2024-05-01"}]}""")
        s.ruta("GET", "/api/container-expected/C43", 200, """{"received_qty":4,"expected_qty":10,"missing_qty":6,"lines":[]}""")
        s.ruta("GET", "/api/container-expected/C44", 200, """{"received_qty":1,"expected_qty":1,"missing_qty":0}""")
        val a = porneste(ContainersActivity::class.java)
        assertTrue(TestApp.asteapta { text(ecran(a), "PE DRUM") != null && text(ecran(a), "RECEPȚIONATE") != null })
        apasa(ecran(a), "2 SKU · 10 buc așteptate · primit 4")
        assertTrue(TestApp.asteapta { text(ecran(a), "C43 — primit 4/10 (lipsă 6)") != null })
        apasa(ecran(a), "Următorul ›")
        assertTrue(TestApp.asteapta { text(ecran(a), "C44 — primit 1/1 (lipsă 0)   ·   2/2") != null })
    }

    @Test fun consumabile_subPragDetaliuPierdere() {
        s.ruta("GET", "/api/consumables", 200, """{"consumables":[{"code":"cutie-m","name":"Cutie M","qty":2,"low":true,"min_qty":5}]}""")
        s.ruta("GET", "/api/consumables/cutie-m", 200, """{"code":"cutie-m","name":"Cutie M","qty":2}""")
        s.ruta("POST", "/api/consumables/cutie-m/consume", 200, """{"taken":2}""")
        val a = porneste(ConsumablesActivity::class.java)
        assertTrue(TestApp.asteapta { text(ecran(a), "SUB PRAG (5)") != null })
        apasa(ecran(a), "Cutie M")
        apasa(ecran(a), "Pierdere")
        val d = dialog()
        texte(d.window!!.decorView).filterIsInstance<android.widget.EditText>()[0].setText("2")
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertEquals("/api/consumables/cutie-m/consume?qty=2&reason=damaged&order=", cerere("POST", "/api/consumables/cutie-m/consume").path)
    }
}
