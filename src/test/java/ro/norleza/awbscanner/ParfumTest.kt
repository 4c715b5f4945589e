/*
 * Robolectric tests that drive the parfum screens (the hub, a box, and a location) against the
 * test server from TestApp.server(). Each test first registers canned replies with s.ruta. It then
 * opens or builds activities and clicks views found by their visible text. Afterwards it checks
 * what was sent, by reading the requests recorded under s.la (query strings and JSON bodies), and
 * checks what the user saw in toasts, dialogs and started intents. Replies must be registered
 * before the action that fetches them, because screens request data as soon as they are set up.
 * Parfum keeps its catalog and brands in statics, so they are reset before every test.
 */
package ro.norleza.awbscanner

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ParfumTest {
    /**
     * JUnit builds a new instance per test, so every test gets its own server, and gata stops it
     * afterwards.
     */
    private val s = TestApp.server()
    /**
     * Reflection resets Parfum's statics: catalog becomes null and branduri gets the value held in
     * REZERVA. Without this, a catalog loaded by an earlier test would leak into the next one, and
     * requests such as /api/parfum/catalog might never be sent.
     */
    @Before fun pregateste() {
        // Session state kept in statics: catalog and brands.
        fun camp(c: Class<*>, n: String) = c.getDeclaredField(n).apply { isAccessible = true }
        camp(Parfum::class.java, "catalog").set(Parfum, null)
        camp(Parfum::class.java, "branduri").set(Parfum, camp(Parfum::class.java, "REZERVA").get(Parfum))
    }
    @After fun gata() = s.opreste()

    /**
     * A stored box on location RF-P1 "Palet 1", holding qty 5 of capacity 90. Tests expect the
     * "Locație: Palet 1" row from it, and they cap the bottle count against its 5.
     */
    private val CUTIE_DEP = """{"cod":"CUT-12345","cutie":{"cod":"CUT-12345","stare":"depozitat","brand":"ZAFRA","parfum":"20-01",
        "cutie":"galben","capacitate":90,"qty":5,"locatie":{"cod":"RF-P1","nume":"Palet 1","tip":"raft"}},"evenimente":[]}"""
    /**
     * Holds a single destination, RF-P2 "Palet 2". The move dialogs list it, and the tests pick it
     * there.
     */
    private val LOCATII = """{"locatii":[{"cod":"RF-P2","nume":"Palet 2","tip":"palet","cutii":3}]}"""

    /**
     * Reaches the box screen the way a user would: search the hub for 20-01, then tap the result
     * row. Passing a different json swaps the box reply, for example a null box or one with
     * scentum data.
     */
    private fun cutie(json: String = CUTIE_DEP): ParfumCutieActivity {
        s.ruta("GET", "/api/parfum/cutie/CUT-12345", 200, json)
        // An empty list of presumed boxes is the default reply. The presumed-box test overrides it
        // and then reloads the screen.
        s.ruta("GET", "/api/alerta-raft/presupuse", 200, """{"presupuse":[]}""")
        s.ruta("GET", "/api/parfum/cauta", 200, """{"cutii":[{"cod":"CUT-12345","brand":"ZAFRA","parfum":"20-01"}]}""")
        val hub = TestApp.deschide("Parfumuri", ParfumuriActivity::class.java)
        toate(hub.window.decorView).filterIsInstance<EditText>().first().setText("20-01")
        apasa(hub.window.decorView, "Caută"); apasa(hub.window.decorView, "CUT-12345 · Zafra 20-01")
        // The hub only records the intent it started, so the box screen is built by hand from that
        // intent. The wait makes sure it has already requested the box before the test goes on.
        val a = Robolectric.buildActivity(ParfumCutieActivity::class.java, shadowOf(hub).nextStartedActivity).setup().get()
        assertTrue(TestApp.asteapta { s.la("GET", "/api/parfum/cutie/CUT-12345").isNotEmpty() })
        return a
    }

    /**
     * Flattens the view tree depth-first, with each parent placed before its children.
     */
    private fun toate(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { toate(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Returns whether some TextView containing t appeared before TestApp.asteapta gave up.
     */
    private fun gaseste(root: View, t: String) = TestApp.asteapta { toate(root).any { it is TextView && it.text.toString().contains(t) } }
    private fun apasa(root: View, t: String) {
        assertTrue("lipsește: $t", gaseste(root, t))
        val tv = toate(root).filterIsInstance<TextView>()
        // An exact text match wins over a partial one. Then the loop climbs the parents until it
        // finds a clickable view, because a row's label is often not clickable itself.
        var v: View? = tv.firstOrNull { it.text.toString() == t } ?: tv.first { it.text.toString().contains(t) }
        while (v != null && !v.isClickable) v = v.parent as? View
        // Advances the main looper's clock by 1300 ms, so work posted with a delay runs before the
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        // The condition is never true, so this just waits out the full 200 ms and lets background
        // work finish.
        v!!.performClick(); TestApp.asteapta(200) { false }
    }
    /**
     * Fails with a cast exception if the newest dialog is not an AlertDialog, or if no dialog
     * exists.
     */
    private fun dialog(): AlertDialog = (ShadowDialog.getLatestDialog() as AlertDialog).also { TestApp.asteapta(100) { false } }
    private fun Dialog.radacina(): View = window!!.decorView
    private fun da(d: AlertDialog = dialog()) { d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); TestApp.asteapta(100) { false } }
    /**
     * Waits until at least i + 1 matching requests exist, then parses the i-th body. With i = 1 it
     * reads the second POST, the one sent after a 409.
     */
    private fun corp(m: String, cale: String, i: Int = 0): JSONObject {
        assertTrue("nicio cerere $m $cale", TestApp.asteapta { s.la(m, cale).size > i })
        return JSONObject(s.la(m, cale)[i].body.clone().readUtf8())
    }
    /**
     * The current toast text is used as the failure message, so a mismatch shows what actually
     * appeared.
     */
    private fun toast(t: String) = assertTrue(ShadowToast.getTextOfLatestToast().orEmpty(),
        TestApp.asteapta { ShadowToast.getTextOfLatestToast().orEmpty().contains(t) })

    /**
     * Covers the hub's palet list, history, filtered search, the location screen and creating a
     * palet.
     */
    @Test fun hub_fileCautareIstoricSiLocatieNoua() {
        s.ruta("GET", "/api/parfum/catalog", 200, """{"branduri":[{"brand":"ZAFRA","eticheta":"Zafra"}]}""")
        s.ruta("GET", "/api/parfum/locatii?tip=palet", 200, LOCATII)
        s.ruta("GET", "/api/parfum/istoric", 200, """{"evenimente":[{"actiune":"mutare","rezumat":"Mutată CUT-12345","cutie":"CUT-12345"}]}""")
        s.ruta("GET", "/api/parfum/cauta", 200, """{"cutii":[{"cod":"CUT-12345","brand":"ZAFRA","parfum":"20-01","locatie":{"nume":"Palet 2"}}]}""")
        s.ruta("POST", "/api/parfum/locatie", 200, """{"locatie":{"cod":"RF-P9","nume":"Palet 9"}}""")
        // The first allowed station, "Uzina 2", is what the new-palet POST is expected to send as
        // statie.
        Prefs.setStatiiPermise(TestApp.ctx, """["Uzina 2"]""")
        val a = TestApp.deschide("Parfumuri", ParfumuriActivity::class.java)
        val r = a.window.decorView
        assertTrue(gaseste(r, "Palet 2"))
        apasa(r, "Istoric")
        assertTrue(gaseste(r, "Mutată CUT-12345"))
        apasa(r, "Mutată CUT-12345")
        assertEquals("CUT-12345", shadowOf(a).nextStartedActivity.getStringExtra("cod"))
        assertEquals("limit=50&offset=0", s.la("GET", "/api/parfum/istoric").last().requestUrl!!.query)
        toate(r).filterIsInstance<EditText>().first().setText("20-01")
        apasa(r, "Zafra"); apasa(r, "Caută")
        assertTrue(TestApp.asteapta { s.la("GET", "/api/parfum/cauta").isNotEmpty() })
        // Choosing the Zafra brand adds brand=ZAFRA to the query, and fifo=1 is expected as well.
        assertEquals("parfum=20-01&brand=ZAFRA&fifo=1", s.la("GET", "/api/parfum/cauta").last().requestUrl!!.query)
        apasa(r, "Paleți"); apasa(r, "Palet 2")
        val loc = shadowOf(a).nextStartedActivity
        assertEquals("RF-P2", loc.getStringExtra("cod")); assertEquals("Palet 2", loc.getStringExtra("nume"))
        // Registered after the intent is captured but before the location screen is built, since
        // that screen loads on setup.
        s.ruta("GET", "/api/parfum/locatie/RF-P2", 200, """{"locatie":{"cod":"RF-P2","nume":"Palet 2","tip":"palet"},
            "cutii":[{"cod":"CUT-777","brand":"ZAFRA","parfum":"20-01"}]}""")
        val l = Robolectric.buildActivity(ParfumLocatieActivity::class.java, loc).setup().get()
        assertTrue(gaseste(l.window.decorView, "CUT-777 · Zafra 20-01"))
        apasa(r, "Palet nou")
        dialog().radacina().let { toate(it).filterIsInstance<EditText>().first().setText("Palet 9") }
        da()
        val c = corp("POST", "/api/parfum/locatie")
        assertEquals("palet", c.getString("tip")); assertEquals("Palet 9", c.getString("nume")); assertEquals("Uzina 2", c.getString("statie"))
        // Polls with peek, which leaves the intent queued, until the hub opens the new palet RF-P9
        // taken from the POST reply.
        assertTrue(TestApp.asteapta { shadowOf(a).peekNextStartedActivity()?.getStringExtra("cod") == "RF-P9" })
    }

    /**
     * Opens the location from the box's location row. It then empties the location and moves
     * everything to Palet 2, and the toasts take their counts from "scoase" and "mutate".
     */
    @Test fun locatia_dinCutieCuCutii_golesteSiMutaTot() {
        val a = cutie()
        apasa(a.window.decorView, "Locație: Palet 1")
        val i = shadowOf(a).nextStartedActivity
        assertEquals("RF-P1", i.getStringExtra("cod"))
        s.ruta("GET", "/api/parfum/locatie/RF-P1", 200, """{"locatie":{"cod":"RF-P1","nume":"Palet 1","tip":"palet"},
            "cutii":[{"cod":"CUT-12345","brand":"ZAFRA","parfum":"20-01","capacitate":90,"qty":5}]}""")
        // Unlike the hub, this route has no ?tip=palet query.
        s.ruta("GET", "/api/parfum/locatii", 200, LOCATII)
        s.ruta("POST", "/api/parfum/locatie/RF-P1/goleste", 200, """{"scoase":1}""")
        s.ruta("POST", "/api/parfum/muta-tot", 200, """{"mutate":1,"in":{"nume":"Palet 2"}}""")
        val l = Robolectric.buildActivity(ParfumLocatieActivity::class.java, i).setup().get()
        val r = l.window.decorView
        assertTrue(gaseste(r, "CUT-12345 · Zafra 20-01"))
        apasa(r, "Golește"); da()
        val g = corp("POST", "/api/parfum/locatie/RF-P1/goleste")
        // getString throws if cid is missing, so this line checks that a cid was sent.
        assertNotNull(g.getString("cid")); toast("Golit: Palet 1 · Cutii: 1")
        apasa(r, "Mută tot")
        apasa(dialog().radacina(), "Palet 2"); da()
        val m = corp("POST", "/api/parfum/muta-tot")
        assertEquals("RF-P1", m.getString("din_cod")); assertEquals("RF-P2", m.getString("in_cod"))
        toast("Mutate: Palet 1 → Palet 2 · Cutii: 1")
    }

    /**
     * The box does not exist yet, but scentum data does. Scanning the location code opens an add
     * dialog filled from that data. A 409 that names another location leads to a move prompt.
     */
    @Test fun cutie_adaugaPrinScanare_dialogPrecompletatSi409Muta() {
        val a = cutie("""{"cod":"CUT-12345","cutie":null,"scentum":{"brand":"ZAFRA","parfum":"20-01","cutie":"galben","capacitate":90,"qty":90}}""")
        s.ruta("GET", "/api/parfum/locatie/RF-P2", 200, """{"locatie":{"cod":"RF-P2","nume":"Palet 2"}}""")
        s.ruta("POST", "/api/parfum/cutie", 409, """{"detail":"Pe altă locație","pe":{"cod":"RF-P1","nume":"Palet 1"}}""")
        // Calls the scan listener registered for the activity directly, as if the hardware scanner
        // had read RF-P2.
        HardwareScan.ascultator(a)!!("RF-P2")
        // Waits for a second GET of the box and for a dialog that is showing.
        assertTrue(TestApp.asteapta { s.la("GET", "/api/parfum/cutie/CUT-12345").size >= 2 && ShadowDialog.getLatestDialog()?.isShowing == true })
        da()
        val c = corp("POST", "/api/parfum/cutie")
        assertEquals("CUT-12345", c.getString("cod")); assertEquals("RF-P2", c.getString("locatie"))
        assertEquals(90, c.getInt("qty")); assertEquals("scentum", c.getString("sursa"))
        assertTrue(TestApp.asteapta { gaseste(dialog().radacina(), "e pe Palet 1. O muți pe Palet 2") })
        // Switched to 200 before confirming, so the retried POST, now with muta, succeeds.
        s.ruta("POST", "/api/parfum/cutie", 200, """{"cutie":{"cod":"CUT-12345"}}""")
        da()
        val m = corp("POST", "/api/parfum/cutie", 1)
        // The retry must carry a new cid, not reuse the first one.
        assertTrue(m.getBoolean("muta")); assertTrue(m.getString("cid") != c.getString("cid"))
        toast("Adăugată · CUT-12345 · Palet 2")
    }

    /**
     * Manual add with no scentum data. Pressing "Adaugă" before picking a brand shows "Brand:
     * alege unul" and sends nothing.
     */
    @Test fun cutie_formularManualCerePrimulBrandul() {
        val a = cutie("""{"cod":"CUT-12345","cutie":null}""")
        s.ruta("GET", "/api/parfum/locatie/RF-P2", 200, """{"locatie":{"cod":"RF-P2","nume":"Palet 2"}}""")
        s.ruta("GET", "/api/parfum/catalog", 200, """{"branduri":[{"brand":"NUBRA","eticheta":"Nubra"}],"parfumuri":{"NUBRA":[{"parfum":"7","nume":"Nuit"}]}}""")
        s.ruta("POST", "/api/parfum/cutie", 200, """{"cutie":{"cod":"CUT-12345"}}""")
        HardwareScan.ascultator(a)!!("RF-P2")
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog()?.isShowing == true })
        val r = dialog().radacina()
        toate(r).filterIsInstance<EditText>().first().setText("007")
        apasa(r, "Adaugă")
        assertTrue(gaseste(r, "Brand: alege unul")); assertTrue(s.la("POST", "/api/parfum/cutie").isEmpty())
        apasa(r, "Nubra"); apasa(r, "Albastru")
        // After picking Nubra, the typed "007" is expected to display the catalog name "Nuit" of
        // parfum "7".
        assertTrue(gaseste(r, "Nuit"))
        apasa(r, "Adaugă")
        val c = corp("POST", "/api/parfum/cutie")
        assertEquals("NUBRA", c.getString("brand")); assertEquals("albastru", c.getString("cutie"))
        // With the albastru color, the test expects both capacitate and qty to be 120.
        assertEquals(120, c.getInt("capacitate")); assertEquals(120, c.getInt("qty")); assertEquals("manual", c.getString("sursa"))
    }

    @Test fun cutie_mutaScoateFlacoaneCorecteazaAnuleaza() {
        // The admin role is written straight into awb_prefs before cutie() builds the screen that
        // offers "Corectează" and "Anulează".
        TestApp.ctx.getSharedPreferences("awb_prefs", 0).edit().putString("role", "admin").commit()
        Prefs.setStatiiPermise(TestApp.ctx, """["Uzina 2"]""")
        s.ruta("GET", "/api/parfum/locatii", 200, LOCATII)
        // All five actions reply with qty 5 → 3, which produces the "Flacoane: 5 → 3" toast.
        listOf("muta", "scoate", "scoate-flacoane", "corecteaza", "anuleaza").forEach {
            s.ruta("POST", "/api/parfum/cutie/CUT-12345/$it", 200, """{"qty_inainte":5,"qty_dupa":3}""")
        }
        val a = cutie(); val r = a.window.decorView
        apasa(r, "Mută"); apasa(dialog().radacina(), "Palet 2")
        val muta = corp("POST", "/api/parfum/cutie/CUT-12345/muta")
        assertEquals("RF-P2", muta.getString("in_cod")); assertEquals("Uzina 2", muta.getString("statie"))
        toast("Mutată: CUT-12345 · Palet 1 → Palet 2")
        apasa(r, "Scoate cutia"); da()
        assertTrue(corp("POST", "/api/parfum/cutie/CUT-12345/scoate").has("cid")); toast("Scoasă: CUT-12345")
        apasa(r, "Scoate flacoane")
        // The test expects 9, which is above the box's qty 5, to leave the dialog open. The value
        // 2 is then accepted and sent as n.
        val d = dialog(); toate(d.radacina()).filterIsInstance<EditText>().first().setText("9"); da(d)
        assertTrue(d.isShowing)
        toate(d.radacina()).filterIsInstance<EditText>().first().setText("2"); da(d)
        assertEquals(2, corp("POST", "/api/parfum/cutie/CUT-12345/scoate-flacoane").getInt("n")); toast("Flacoane: 5 → 3 · CUT-12345")
        apasa(r, "Corectează"); val dc = dialog(); da(dc)
        // Confirming with an empty reason must keep the dialog open. The reason is the last
        // EditText.
        assertTrue("motivul e obligatoriu", dc.isShowing)
        toate(dc.radacina()).filterIsInstance<EditText>().last().setText("greșit"); da(dc)
        val k = corp("POST", "/api/parfum/cutie/CUT-12345/corecteaza")
        // The correction re-sends the box's current brand along with the reason.
        assertEquals("greșit", k.getString("motiv")); assertEquals("ZAFRA", k.getString("brand"))
        apasa(r, "Anulează"); val dn = dialog()
        toate(dn.radacina()).filterIsInstance<EditText>().last().setText("dublură"); da(dn)
        assertEquals("dublură", corp("POST", "/api/parfum/cutie/CUT-12345/anuleaza").getString("motiv")); toast("Anulată: CUT-12345")
    }

    @Test fun cutie_presupusaSeSchimba_siReteauaPicataCereReincercare() {
        val a = cutie()
        // Request 7 presumes CUT-99999. incarca() reloads the screen so it picks up this reply.
        s.ruta("GET", "/api/alerta-raft/presupuse", 200, """{"presupuse":[{"cod":"CUT-99999","cerere":7,"loc_nume":"R1"}]}""")
        s.ruta("POST", "/api/alerta-raft/schimba", 200, """{"cerere":7,"repusa":"CUT-99999","scoasa":"CUT-12345"}""")
        a.incarca()
        apasa(a.window.decorView, "Lipsește fizic"); da()
        val c = corp("POST", "/api/alerta-raft/schimba")
        assertEquals("CUT-99999", c.getString("presupusa")); assertEquals("CUT-12345", c.getString("reala"))
        toast("Corectat la cererea #7")
        // With the server stopped, the next action fails, and the test expects a dialog offering
        // "REÎNCEARCĂ" within 8 s.
        s.opreste()
        apasa(a.window.decorView, "Scoate cutia"); da()
        assertTrue(TestApp.asteapta(8000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { gaseste(it.radacina(), "REÎNCEARCĂ") } == true })
    }
}
