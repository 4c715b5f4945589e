/*
 * Tests the label list screen for the perfume station. A local TCP listener records every payload
 * sent to it. The stub server returns print jobs whose host and port point at that listener, so
 * tests can check exactly which bytes reached the printer. Rows are saved through EticheteLista
 * before the screen opens. The tests then check request bodies, what the printer received, and
 * what stays saved in the list or in the failed set afterwards. They cover adding a row, printing,
 * a sample run followed by the rest, failures and resending, reprinting, sending to a helper, menu
 * visibility per station, and PDF labels.
 */
package ro.norleza.awbscanner

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** Imprimanta din rețea: socket TCP pe 127.0.0.1 care ține ce primește. */
class Imprimanta(port: Int = 0) : AutoCloseable {
    /**
     * Listens on loopback only. Port 0 lets the system pick a free port; passing a known port
     * rebinds one that a test closed earlier.
     */
    private val sock = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    /**
     * Thread-safe list, because the accept thread writes while the test thread reads.
     */
    val primite = CopyOnWriteArrayList<String>()
    val port get() = sock.localPort
    init {
        // A daemon thread, so it never keeps the JVM alive. The loop ends when accept throws after
        // close.
        thread(isDaemon = true) {
            while (true) {
                val c = runCatching { sock.accept() }.getOrNull() ?: break
                // Reads until the client closes the connection, so each entry is the full payload
                // of one connection.
                c.use { primite.add(it.getInputStream().readBytes().toString(Charsets.UTF_8)) }
            }
        }
    }
    /**
     * Closing the socket makes the blocked accept throw, which stops the thread.
     */
    override fun close() = sock.close()
}

@RunWith(RobolectricTestRunner::class)
class EticheteListaTest {
    private lateinit var s: ServerStandIn
    private val ctx get() = TestApp.ctx

    /**
     * Sets the station before each test; requests then carry statie=Parfumuri.
     */
    @Before fun porneste() { s = TestApp.server(); Prefs.setStatie(ctx, EticheteLista.STATIE) }
    @After fun opreste() { s.opreste() }

    /**
     * One brand and one design bound to printerKey P1, so brand and design choices are
     * unambiguous.
     */
    private val optiuni = """{"branduri":[{"code":"EST","name":"Esteban"}],
        "designuri":[{"key":"D1","name":"Mic","rola":"argintiu","printerKey":"P1"}]}"""

    /**
     * n drives the sku S<n>, the barcode 59<n> and the number. A blank lot also blanks exp, and
     * every row asks for 3 labels.
     */
    private fun rand(n: String, lot: String = "L1") = JSONObject().put("brand", "EST").put("design", "D1")
        .put("printerKey", "P1").put("sku", "S$n").put("barcode", "59$n").put("number", n)
        .put("name", "Aroma $n").put("lot", lot).put("exp", if (lot.isBlank()) "" else "2027-01").put("cantitate", 3)

    /**
     * zpl is placed into the JSON as-is, so it must not contain quotes or backslashes.
     */
    private fun job(port: Int, zpl: String) =
        """{"joburi":[{"nume":"Aroma 1 ‹D1›","printer":"Zebra 1","host":"127.0.0.1","port":$port,"zpl":"$zpl"}]}"""

    /**
     * The rows are saved before the screen opens, so the screen loads them. The wait covers the
     * options request and the hidden progress bar.
     */
    private fun ecran(vararg randuri: JSONObject): EticheteListaActivity {
        s.ruta("GET", "/api/etichete/optiuni", 200, optiuni)
        EticheteLista.salveaza(ctx, randuri.toList())
        val a = TestApp.deschide("Etichete parfumuri", EticheteListaActivity::class.java)
        TestApp.asteapta { s.la("GET", "/api/etichete/optiuni").isNotEmpty() && a.findViewById<View>(R.id.progress)!!.visibility == View.GONE }
        return a
    }

    /**
     * The exact flag exists for labels such as "+", which would otherwise match "+ Adaugă" first.
     */
    private fun gaseste(v: View, t: String, exact: Boolean = false): TextView? = when {
        v is TextView && (if (exact) v.text.toString() == t else v.text.toString().contains(t)) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { gaseste(v.getChildAt(it), t, exact) }
        else -> null
    }

    private fun apasa(radacina: View, t: String, exact: Boolean = false) {
        var v: View = gaseste(radacina, t, exact) ?: throw AssertionError("lipsește „$t”")
        while (!v.isClickable) v = v.parent as View
        // Moves the app clock two seconds ahead before every tap, so consecutive taps are never
        // close together in time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        v.performClick()
        // The condition never holds, so this only gives background work a short pause.
        TestApp.asteapta(200) { false }
    }

    /**
     * Adds the latest toast to the failure message, which usually explains why no dialog opened.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog() ?: throw AssertionError("niciun dialog; " + ShadowToast.getTextOfLatestToast())
    private fun asteaptaDialog(t: String) = assertTrue("dialog „$t”; " + ShadowToast.getTextOfLatestToast(), TestApp.asteapta {
        ShadowDialog.getLatestDialog()?.let { it.isShowing && gaseste(it.window!!.decorView, t) != null } == true
    })
    private fun alege(i: Int) {
        val lv = (dialog() as AlertDialog).listView
        // performItemClick needs a row view, so one is built from the adapter for that position.
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong())
        TestApp.asteapta(200) { false }
    }
    private fun pozitiv() { (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); TestApp.asteapta(200) { false } }
    /**
     * The JSON body of the most recent POST to that path.
     */
    private fun corp(cale: String) = JSONObject(s.la("POST", cale).last().body.readUtf8())

    @Test fun adaugaRand_brandCautareLot_cantitate_salvatPeUtilizator() {
        s.ruta("GET", "/api/etichete/arome", 200,
            """{"arome":[{"sku":"S12","number":"12","name":"Aroma 12","barcode":"5912","variantId":"v12"}]}""")
        s.ruta("GET", "/api/etichete/precompletare", 200,
            """{"loturi":[{"lot":"L9","exp":"2026-12"},{"lot":"L8","exp":"2025-01","expirat":true}]}""")
        val a = ecran()
        apasa(a.window.decorView, "+ Adaugă")
        val adauga = dialog()
        apasa(adauga.window!!.decorView, "Alege brandul")
        alege(0)
        assertNotNull(gaseste(adauga.window!!.decorView, "Brand: Esteban"))
        // Choosing a brand remembers it in the etichete_ultime preferences.
        assertEquals("EST", ctx.getSharedPreferences("etichete_ultime", 0).getString("brand", null))
        cautaEdit(adauga.window!!.decorView)!!.setText("12")
        (adauga as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestApp.asteapta { gaseste(adauga.window!!.decorView, "12 · Aroma 12") != null })
        // The search carries station, brand, the single design D1, and the typed number.
        assertEquals("/api/etichete/arome?statie=Parfumuri&brand=EST&design=D1&q=12", s.la("GET", "/api/etichete/arome")[0].path)
        apasa(adauga.window!!.decorView, "12 · Aroma 12")
        asteaptaDialog("Lot / expirare")
        assertTrue(s.la("GET", "/api/etichete/precompletare")[0].path!!.contains("variantId=v12&sku=S12&barcode=5912&number=12"))
        val lv = (dialog() as AlertDialog).listView
        // The expired lot L8 is listed but disabled.
        assertTrue(!lv.adapter.isEnabled(1))
        alege(0)
        // exact matters here, or the "+ Adaugă" button would be tapped. After this one tap the
        // saved quantity is 2.
        apasa(a.window.decorView, "+", exact = true)
        val salvat = EticheteLista.citeste(ctx).single()
        assertEquals(listOf("EST", "D1", "P1", "L9", "2026-12", 2), listOf(salvat.optString("brand"), salvat.optString("design"),
            salvat.optString("printerKey"), salvat.optString("lot"), salvat.optString("exp"), salvat.optInt("cantitate")))
        // The saved list is tied to the logged-in user.
        assertNotNull(Prefs.eticheteLista(ctx)); assertTrue(Prefs.user(ctx) == "ion")
        assertNotNull(gaseste(a.window.decorView, "Lot L9 · exp 2026-12"))
    }

    private fun cautaEdit(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { cautaEdit(g.getChildAt(it)) } }

    @Test fun printeaza_joburileAjungLaImprimanta_randurileTiparitePleaca() {
        Imprimanta().use { p ->
            s.ruta("POST", "/api/etichete/lista/tipar", 200, job(p.port, "^XA1^XZ"))
            val a = ecran(rand("1"), rand("2", lot = ""))
            apasa(a.window.decorView, "Printează")
            // Only the row with a lot is printed, as 1 of 1, and one row is removed from the list.
            asteaptaDialog("Tipărite: 1 / 1")
            asteaptaDialog("1 rânduri scoase din listă")
            assertEquals(listOf("^XA1^XZ"), p.primite)
            val cerere = s.la("POST", "/api/etichete/lista/tipar").single()
            assertNotNull(cerere.getHeader("X-Op-Id"))
            val trimise = JSONObject(cerere.body.readUtf8()).getJSONArray("randuri")
            // One row is sent, with its full quantity of 3.
            assertEquals(1, trimise.length()); assertEquals(3, trimise.getJSONObject(0).getInt("cantitate"))
            // The row without a lot stays in the list.
            assertEquals(listOf("2"), EticheteLista.citeste(ctx).map { it.optString("number") })
            // The last quantity is remembered by barcode; row "1" has barcode 591.
            assertEquals(3, EticheteLista.cantitateUltima(ctx, "591"))
            assertNotNull(gaseste(a.window.decorView, "Retipărește"))
        }
    }

    @Test fun proba10_apoiRestulCuAcelasiOp() {
        Imprimanta().use { p ->
            s.ruta("POST", "/api/etichete/lista/proba", 200, job(p.port, "PROBA"))
            s.ruta("POST", "/api/etichete/lista/rest", 200, job(p.port, "REST"))
            val a = ecran(rand("1"))
            apasa(a.window.decorView, "Probă 10")
            asteaptaDialog("Arată bine?")
            // After the sample the list is kept until the user confirms.
            assertTrue(EticheteLista.citeste(ctx).isNotEmpty())
            pozitiv()
            asteaptaDialog("Tipărite: 1 / 1")
            // The printer gets the sample first, then the rest.
            assertEquals(listOf("PROBA", "REST"), p.primite)
            assertEquals("1", corp("/api/etichete/lista/rest").getJSONArray("randuri").getJSONObject(0).getString("number"))
            assertTrue(EticheteLista.citeste(ctx).isEmpty())
        }
    }

    @Test fun probaNeajunsa_spuneDeCe() {
        // The port is released right away, so nothing listens there and the sample cannot be
        // delivered.
        val port = ServerSocket(0).use { it.localPort }
        s.ruta("POST", "/api/etichete/lista/proba", 200, job(port, "PROBA"))
        val a = ecran(rand("1"))
        apasa(a.window.decorView, "Probă 10")
        asteaptaDialog("Proba n-a ajuns la imprimantă")
        // A failed sample stops the flow, so the rest is never requested.
        assertTrue(s.la("POST", "/api/etichete/lista/rest").isEmpty())
    }

    @Test fun eticheteEsuate_banner_retrimitere() {
        // A free loopback port that is closed again, so printing to it fails.
        val port = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        s.ruta("POST", "/api/etichete/lista/tipar", 200, job(port, "^XA1^XZ"))
        val a = ecran(rand("1"))
        apasa(a.window.decorView, "Printează")
        asteaptaDialog("Unele etichete n-au ajuns")
        // The failed job is kept for resending.
        assertEquals(1, EticheteLista.esuate(ctx).size)
        dialog().dismiss()
        // Listening on the same port now lets the resend succeed.
        Imprimanta(port).use { p ->
            apasa(a.window.decorView, "1 etichete netipărite")
            asteaptaDialog("• Aroma 1 ‹D1› → Zebra 1")
            pozitiv()
            asteaptaDialog("Tipărite: 1 / 1")
            assertEquals(listOf("^XA1^XZ"), p.primite)
            assertTrue(EticheteLista.esuate(ctx).isEmpty())
            // Once the failed set is empty, the banner disappears.
            assertNull(gaseste(a.window.decorView, "netipărite"))
        }
    }

    @Test fun retiparesteUltimaTiparire() {
        // Stores a previous print, so the reprint button exists with an empty list.
        EticheteLista.tineMinte(ctx, listOf(rand("7")))
        Imprimanta().use { p ->
            s.ruta("POST", "/api/etichete/lista/tipar", 200, job(p.port, "^XA7^XZ"))
            val a = ecran()
            apasa(a.window.decorView, "Retipărește")
            pozitiv()
            asteaptaDialog("Tipărite: 1 / 1")
            // A reprint removes nothing from the list, so no removal line is shown.
            assertNull(gaseste(dialog().window!!.decorView, "scoase din listă"))
            assertEquals(listOf("^XA7^XZ"), p.primite)
            assertEquals("7", corp("/api/etichete/lista/tipar").getJSONArray("randuri").getJSONObject(0).getString("number"))
        }
    }

    @Test fun meniulArataEticheteleDoarPeStatiaParfumuri() {
        // On another station the menu has no perfume label entry.
        Prefs.setStatie(ctx, "Teliu")
        val meniu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        assertNull(gaseste(meniu.window.decorView, "Etichete parfumuri"))
    }

    @Test fun trimiteListaLaHelper() {
        s.ruta("GET", "/api/alerta-raft/helperi", 200, """{"helperi":[{"user":"ana","nume":"Ana"}]}""")
        s.ruta("POST", "/api/etichete/lista/cere-helper", 200, """{"ok":true}""")
        val a = ecran(rand("1", lot = ""))
        apasa(a.window.decorView, "Trimite la helper")
        assertTrue(TestApp.asteapta { dialog().isShowing && dialog() is AlertDialog && (dialog() as AlertDialog).listView != null })
        alege(0)
        assertTrue(TestApp.asteapta { s.la("POST", "/api/etichete/lista/cere-helper").isNotEmpty() })
        // The helper list is asked for this station only.
        assertEquals("/api/alerta-raft/helperi?statie=Parfumuri", s.la("GET", "/api/alerta-raft/helperi")[0].path)
        val c = corp("/api/etichete/lista/cere-helper")
        // pentru is the chosen helper's user, and all list rows are sent.
        assertEquals("ana", c.getString("pentru")); assertEquals(1, c.getJSONArray("randuri").length())
    }

    /** The label URL was fetched and the PDF handed to a viewer through the FileProvider. */
    private fun pdfDeschis(a: Activity, cale: String, cod: String) {
        // The viewer intent arrives wrapped in a chooser, with the real intent in EXTRA_INTENT.
        assertTrue(ShadowToast.getTextOfLatestToast(), TestApp.asteapta { shadowOf(a).peekNextStartedActivity() != null })
        assertEquals("$cale?code=$cod", s.la("GET", cale).single().path)
        val vezi = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, vezi.action); assertEquals("application/pdf", vezi.type)
        // The PDF is shared through the app's FileProvider authority as a content URI.
        assertTrue(vezi.data.toString(), vezi.data.toString().startsWith("content://ro.norleza.awbscanner.fileprovider/"))
    }

    @Test fun etichetaPdf_dinConsumabilSiDinLocatieDeParfum() {
        s.ruta("GET", "/api/consumables", 200, """{"consumables":[{"code":"cutie-m","name":"Cutie M","qty":2}]}""")
        s.ruta("GET", "/api/consumables/cutie-m", 200, """{"code":"cutie-m","name":"Cutie M","qty":2}""")
        s.ruta("GET", "/api/shelf-label-cons", 200, "%PDF-1.4 cons")
        s.ruta("GET", "/api/shelf-label", 200, "%PDF-1.4 parfum")
        s.ruta("GET", "/api/parfum/locatie/RF-P1", 200, """{"locatie":{"cod":"RF-P1","nume":"Palet 1","tip":"palet"}}""")
        val c = Robolectric.buildActivity(ConsumablesActivity::class.java, Intent(ctx, ConsumablesActivity::class.java)).setup().get()
        assertTrue(TestApp.asteapta { gaseste(c.window.decorView, "Cutie M") != null })
        apasa(c.window.decorView, "Cutie M")
        assertTrue(TestApp.asteapta { gaseste(c.window.decorView, "Etichetă barcode (PDF)") != null })
        apasa(c.window.decorView, "Etichetă barcode (PDF)")
        pdfDeschis(c, "/api/shelf-label-cons", "cutie-m")
        val l = Robolectric.buildActivity(ParfumLocatieActivity::class.java,
            Intent(ctx, ParfumLocatieActivity::class.java).putExtra("cod", "RF-P1")).setup().get()
        // exact avoids matching longer texts that contain "Etichetă".
        assertTrue(TestApp.asteapta { gaseste(l.window.decorView, "Etichetă", exact = true) != null })
        apasa(l.window.decorView, "Etichetă", exact = true)
        pdfDeschis(l, "/api/shelf-label", "RF-P1")
    }
}
