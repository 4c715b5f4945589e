/*
 * Robolectric tests drive the shelf-request queue screen and the screens around it: the menu, the
 * cart, sound settings, helper admin, and the boot receiver with its listening service. Each test
 * registers routes with s.ruta, acts on the screen, and then asserts on what s.la recorded (paths,
 * query strings, JSON bodies, X-Op-Id headers) and on the rendered text. Each test calls server or
 * porneste first, so the role and station are already in preferences when a screen opens. Views
 * are found by walking the hierarchy for TextView text. Clicks go to the nearest clickable
 * ancestor, and the main looper is then idled so that posted work runs.
 */
package ro.norleza.awbscanner

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast

/**
 * Runs under Robolectric, so Android classes, the main Looper and the shadows used below work
 * inside a JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class AlertaRaftTest {
    /**
     * Assigned in server() or directly in the boot test. gata calls s.opreste() unconditionally,
     * so every test must assign it, because reading a lateinit before assignment throws.
     */
    private lateinit var s: ServerStandIn
    /**
     * Queue fixture with four requests in route order 1 to 4. Id 3 is urgent, id 2 is taken by ion
     * and id 4 is in state luat. It also has one recommendation with sugerat 2 and corridor A
     * assigned to ion. The screen shows URGENT Trandafir first, then Vanilie, Mosc and Lavanda, in
     * traseu.ordine.
     */
    private val coada = """{"cereri":[
        {"id":1,"aroma":"Vanilie","cutii":1,"stare":"nou","culoar":"B","traseu":{"ordine":1}},
        {"id":2,"aroma":"Mosc","cutii":1,"stare":"preluat","preluat_de":"ion","preluat_nume":"Ion","culoar":"A","traseu":{"ordine":2}},
        {"id":3,"aroma":"Trandafir","cutii":2,"stare":"nou","urgent":true,"culoar":"B","traseu":{"ordine":3}},
        {"id":4,"aroma":"Lavanda","cutii":1,"stare":"luat","preluat_de":"ion","culoar":"A","traseu":{"ordine":4}}],
        "recomandari":[{"id":9,"aroma":"Iasomie","motiv":"stoc mic","sugerat":2}],
        "culoare":[{"culoar":"A","helper":"ion","nume":"Ion"}],"traseu":[{"culoar":"A","cereri":1},{"culoar":"B","cereri":2}]}"""

    /**
     * Kept by porneste so gata can finish the queue screen. It stays null in tests that open other
     * screens, where ?. skips the finish.
     */
    private var coadaEcran: AlertaRaftActivity? = null

    /** Loads still in flight then find the screen finishing and leave the next test alone. */
    @After fun gata() { coadaEcran?.finish(); s.opreste(); AlarmaRaft.opreste(TestApp.ctx) }

    /**
     * Starts a fresh server and writes preferences with commit(), which is synchronous, so the
     * screen opened next already sees them. The role is written only when admin is true. The
     * default station shows up as statie=Parfumuri in the paths asserted below.
     */
    private fun server(admin: Boolean = false, statie: String = "Parfumuri") {
        s = TestApp.server()
        if (admin) TestApp.ctx.getSharedPreferences("awb_prefs", 0).edit().putString("role", "admin").commit()
        Prefs.setStatie(TestApp.ctx, statie)
    }

    /** The queue screen, opened from its menu entry. */
    private fun porneste(admin: Boolean = false): AlertaRaftActivity {
        server(admin)
        // Both routes are registered before the screen opens, because porneste then waits for
        // rendered cards. Status answers disponibil false, which is why disponibil_siIstoric finds
        // an Indisponibil button.
        s.ruta("GET", "/api/alerta-raft/coada", 200, coada)
        s.ruta("GET", "/api/alerta-raft/stare", 200, """{"disponibil":false}""")
        val a = TestApp.deschide("Cereri raft", AlertaRaftActivity::class.java).also { coadaEcran = it }
        // A card starting with URGENT means the queue reply has been rendered. On failure the
        // message lists the texts on screen and every path the server received.
        assertTrue("${texte(a.b.box)} ${s.cereri.map { it.path }}", TestApp.asteapta { texte(a.b.box).any { it.startsWith("URGENT") } })
        // Advances 2 s of looper time so that delayed posts due within that span run before the
        // test starts tapping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return a
    }

    /**
     * Depth-first list of every TextView's text in child order. Buttons and check boxes extend
     * TextView, so they are included, and indexOf comparisons follow layout order.
     */
    private fun texte(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texte(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * First TextView, depth-first, whose whole text equals t. Null means the text is not shown.
     */
    private fun gaseste(v: View, t: String): TextView? = when (v) {
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { gaseste(v.getChildAt(it), t) }
        is TextView -> v.takeIf { it.text.toString() == t }
        else -> null
    }

    /**
     * Fails with the list of visible texts when t is absent. Otherwise it climbs from the label to
     * the first ancestor with a click listener, so a label inside a clickable card still fires.
     * first() throws if no ancestor is clickable. Idling afterwards runs the click's posted work.
     */
    private fun apasa(root: View, t: String) {
        val v = gaseste(root, t) ?: error("lipsește „$t” în ${texte(root)}")
        generateSequence(v as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Throws ClassCastException if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Parses the body of the most recent matching request. last() throws when nothing matched, so
     * call asteaptaCerere first.
     */
    private fun corp(m: String, p: String) = JSONObject(s.la(m, p).last().body.readUtf8())
    /**
     * Requests arrive after the click returns, so the test polls until at least one request with
     * that method and path is recorded.
     */
    private fun asteaptaCerere(m: String, p: String) = assertTrue("$m $p", TestApp.asteapta { s.la(m, p).isNotEmpty() })

    /**
     * Cards are filtered to titles that contain ' · ' and end in cutie or cutii, singular for 1
     * box. Urgent Trandafir (ordine 3) leads, then ordine 1, 2 and 4. The first queue request
     * carries statie and recente=1.
     */
    @Test fun coada_urgentePrimele_apoiTraseu_siPeCuloare() {
        val a = porneste()
        assertEquals("/api/alerta-raft/coada?statie=Parfumuri&recente=1", s.la("GET", "/api/alerta-raft/coada")[0].path)
        val carduri = texte(a.b.box).filter { it.contains(" · ") && (it.endsWith(" cutii") || it.endsWith(" cutie")) }
        assertEquals(listOf("URGENT · Trandafir · 2 cutii", "Vanilie · 1 cutie", "Mosc · 1 cutie", "Lavanda · 1 cutie"), carduri)
        // The corridor view puts header A · Ion before Mosc and header B before Trandafir, and
        // inside B the urgent card still precedes Vanilie.
        apasa(a.b.box, "Pe culoare")
        val t = texte(a.b.box)
        assertTrue(t.indexOf("A · Ion") < t.indexOf("Mosc · 1 cutie"))
        assertTrue(t.indexOf("B") < t.indexOf("URGENT · Trandafir · 2 cutii"))
        assertTrue(t.indexOf("URGENT · Trandafir · 2 cutii") < t.indexOf("Vanilie · 1 cutie"))
        apasa(a.b.box, "Compact")
        // After Compact, no text on screen mentions nepreluată.
        assertFalse(texte(a.b.box).any { it.contains("nepreluată") })
    }

    /**
     * After 10 s of looper time exactly one extra queue request (n+1) arrives and shows the
     * changed aroma. After the pause, 30 s more produce none. asteapta(1000) returns false when
     * the condition never holds, which is what assertFalse needs.
     */
    @Test fun coada_seReincarcaLa10sCatEVizibila_inPauzaNu() {
        val a = porneste()
        val n = s.la("GET", "/api/alerta-raft/coada").size
        // Registering the same method and path again changes the reply, so the reload brings
        // Chihlimbar instead of Vanilie.
        s.ruta("GET", "/api/alerta-raft/coada", 200, coada.replace("Vanilie", "Chihlimbar"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(TestApp.asteapta { texte(a.b.box).contains("Chihlimbar · 1 cutie") })
        assertEquals(n + 1, s.la("GET", "/api/alerta-raft/coada").size)
        // callActivityOnPause pauses the screen without finishing it. The count staying at n+1
        // shows that reloads stop while the screen is paused.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertFalse(TestApp.asteapta(1000) { s.la("GET", "/api/alerta-raft/coada").size > n + 1 })
    }

    /**
     * Station Teliu with no admin role: the menu offers the sound entry but neither Cereri raft
     * nor Helperi stație.
     */
    @Test fun meniul_cereriDoarPeStatie_helperiDoarAdmin() {
        server(statie = "Teliu")
        val t = texte(Robolectric.buildActivity(MenuActivity::class.java).setup().get().window.decorView)
        assertTrue(t.contains("Sunet cereri la raft") && t.none { it == "Cereri raft" || it == "Helperi stație" })
    }

    /**
     * Iau is pressed on corridor B, which has no helper in the fixture, and posts culoar B with no
     * forteaza key. After the reload it triggers, Eliberez posts culoar A, the corridor assigned
     * to ion.
     */
    @Test fun culoar_iauLiber_siEliberezAlMeu() {
        val a = porneste()
        s.ruta("POST", "/api/alerta-raft/iau", 200, "{}")
        s.ruta("POST", "/api/alerta-raft/eliberez", 200, "{}")
        apasa(a.b.box, "Pe culoare")
        apasa(a.b.box, "Iau")
        asteaptaCerere("POST", "/api/alerta-raft/iau")
        val iau = corp("POST", "/api/alerta-raft/iau")
        assertEquals("B", iau.getString("culoar")); assertFalse(iau.has("forteaza"))
        // Waits for the reload the POST triggers, then idles 2 s before the next tap.
        assertTrue(TestApp.asteapta { s.la("GET", "/api/alerta-raft/coada").size >= 2 })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        apasa(a.b.box, "Eliberez")
        asteaptaCerere("POST", "/api/alerta-raft/eliberez")
        assertEquals("A", corp("POST", "/api/alerta-raft/eliberez").getString("culoar"))
    }

    /**
     * As admin, item 1 of the helper list changes the label to Pentru: Dan. Cere then posts cutii
     * 2, taken from the recommendation's sugerat, with pentru dan and a non-blank X-Op-Id header.
     */
    @Test fun recomandare_aprobataPentruHelperulAles() {
        val a = porneste(admin = true)
        s.ruta("GET", "/api/alerta-raft/helperi", 200, """{"helperi":[{"user":"dan","nume":"Dan","disponibil":true}]}""")
        s.ruta("POST", "/api/alerta-raft/9/aproba", 200, "{}")
        apasa(a.b.box, "Pentru: oricine")
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog()?.isShowing == true })
        val lv = dialog().listView
        // performItemClick needs a row view, so one is built from the dialog's own adapter with no
        // convertView.
        lv.performItemClick(lv.adapter.getView(1, null, lv), 1, 1L)
        assertTrue(TestApp.asteapta { gaseste(a.b.box, "Pentru: Dan") != null })
        apasa(a.b.box, "Cere")
        asteaptaCerere("POST", "/api/alerta-raft/9/aproba")
        val c = corp("POST", "/api/alerta-raft/9/aproba")
        assertEquals(2, c.getInt("cutii")); assertEquals("dan", c.getString("pentru"))
        assertTrue(s.la("POST", "/api/alerta-raft/9/aproba")[0].getHeader("X-Op-Id")!!.isNotBlank())
    }

    /**
     * The listener registered with HardwareScan for the screen gets '5940001 ' with a trailing
     * space. The posted cod has no space and urgent is false. The toast names the aroma from the
     * reply.
     */
    @Test fun scanCaSaCeri_trimiteCodul() {
        val a = porneste()
        s.ruta("POST", "/api/alerta-raft/cere-scan", 200, """{"aroma":"Vanilie"}""")
        HardwareScan.ascultator(a)!!("5940001 ")
        asteaptaCerere("POST", "/api/alerta-raft/cere-scan")
        val c = corp("POST", "/api/alerta-raft/cere-scan")
        assertEquals("5940001", c.getString("cod")); assertFalse(c.getBoolean("urgent"))
        assertTrue(TestApp.asteapta { ShadowToast.getTextOfLatestToast() == "Cerut: Vanilie · helperul e anunțat" })
    }

    /**
     * Typing cocos into the search dialog and advancing 400 ms sends the aroma lookup with
     * q=cocos, and the row Cocos · P1 appears. One tap on + gives cutii 2. Cer posts cheie K1, and
     * the body's client_id equals the X-Op-Id header.
     */
    @Test fun cerCeVreau_cautaSiCereCuCutii() {
        val a = porneste()
        s.ruta("GET", "/api/alerta-raft/aroma", 200, """{"variante":[{"sku":"P1","aroma":"Cocos","cheie":"K1"}]}""")
        s.ruta("POST", "/api/alerta-raft", 200, """{"cum":"noua"}""")
        apasa(a.b.box, "Cer ce vreau")
        val d = dialog()
        val root = d.window!!.decorView
        (gasesteEdit(root)).setText("cocos")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(TestApp.asteapta { gaseste(root, "Cocos · P1") != null })
        assertEquals("/api/alerta-raft/aroma?statie=Parfumuri&q=cocos", s.la("GET", "/api/alerta-raft/aroma")[0].path)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        apasa(root, "+")
        apasa(root, "Cer")
        asteaptaCerere("POST", "/api/alerta-raft")
        val c = corp("POST", "/api/alerta-raft")
        assertEquals(2, c.getInt("cutii")); assertEquals("K1", c.getString("cheie"))
        assertEquals(c.getString("client_id"), s.la("POST", "/api/alerta-raft")[0].getHeader("X-Op-Id"))
    }

    /**
     * Returns the first EditText, depth-first. Each child search is wrapped in runCatching, so a
     * branch without one yields null and the search moves on. firstNotNullOf throws when no child
     * holds one.
     */
    private fun gasesteEdit(v: View): EditText = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOf { runCatching { gasesteEdit(v.getChildAt(it)) }.getOrNull() }
        else -> error("fără EditText")
    }

    /**
     * The alarm is started by hand, and Preiau on the Vanilie card (id 1) posts preluat and stops
     * it. Scanning cut-7 for request 2 checks verifica-cutie with CUT-7 in upper case, then posts
     * adus with that code in cutii. The toast names the shelf from scoase.
     */
    @Test fun preiau_scanezCutia_siAdus() {
        val a = porneste()
        s.ruta("POST", "/api/alerta-raft/1/preluat", 200, "{}")
        AlarmaRaft.porneste(a)
        // The card, the parent of the title, is passed as root so that apasa finds this card's
        // Preiau and not one on another card.
        apasa(gaseste(a.b.box, "Vanilie · 1 cutie")!!.parent as View, "Preiau")
        asteaptaCerere("POST", "/api/alerta-raft/1/preluat")
        assertTrue(TestApp.asteapta { !AlarmaRaft.pornita })
        s.ruta("GET", "/api/alerta-raft/2/verifica-cutie", 200, """{"nematurat":false}""")
        s.ruta("POST", "/api/alerta-raft/2/adus", 200, """{"scoase":[{"cod":"CUT-7","loc_nume":"R1"}]}""")
        apasa(a.b.box, "Scanez cutii")
        // The dialog opened by Scanez cutii is dismissed. The scan that follows still reaches
        // request 2.
        dialog().dismiss()
        HardwareScan.ascultator(a)!!("cut-7")
        asteaptaCerere("POST", "/api/alerta-raft/2/adus")
        assertEquals("/api/alerta-raft/2/verifica-cutie?cod=CUT-7", s.la("GET", "/api/alerta-raft/2/verifica-cutie")[0].path)
        assertEquals("CUT-7", corp("POST", "/api/alerta-raft/2/adus").getJSONArray("cutii").getString(0))
        assertTrue(TestApp.asteapta { ShadowToast.getTextOfLatestToast() == "Scos CUT-7 de pe R1" })
    }

    /**
     * Locații for request 2 lists R1 and R2. Choosing R1 and then Nu e aici posts locatie L1. The
     * reply's urmatoarea gives the toast Încearcă la R2 and a second locatii load. Negăsit
     * nicăieri, once confirmed, posts an empty object.
     */
    @Test fun locatii_negasitAici_treceLaUrmatoarea_siNegasitNicaieri() {
        val a = porneste()
        s.ruta("GET", "/api/alerta-raft/2/locatii", 200, """{"locatii":[{"cod":"L1","eticheta":"R1"},{"cod":"L2","eticheta":"R2"}]}""")
        s.ruta("POST", "/api/alerta-raft/2/negasit", 200, """{"urmatoarea":{"cod":"L2","eticheta":"R2"}}""")
        apasa(a.b.box, "Locații")
        val root = dialog().window!!.decorView
        assertTrue(TestApp.asteapta { gaseste(root, "R1") != null })
        apasa(root, "R1")
        apasa(root, "Nu e aici")
        asteaptaCerere("POST", "/api/alerta-raft/2/negasit")
        assertEquals("L1", corp("POST", "/api/alerta-raft/2/negasit").getString("locatie"))
        assertTrue(TestApp.asteapta { ShadowToast.getTextOfLatestToast() == "Încearcă la R2" && s.la("GET", "/api/alerta-raft/2/locatii").size == 2 })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        apasa(root, "Negăsit nicăieri")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestApp.asteapta { s.la("POST", "/api/alerta-raft/2/negasit").size == 2 })
        assertEquals("{}", s.la("POST", "/api/alerta-raft/2/negasit")[1].body.readUtf8())
    }

    /**
     * As admin, tapping the Vanilie card opens a list. The Urgent index is looked up by value, not
     * fixed. A confirmed Anulează posts anuleaza for id 1. Anulează luat on Lavanda (id 4, state
     * luat) posts anuleaza-luat with an X-Op-Id header.
     */
    @Test fun detaliu_urgent_anulare_siAnuleazaLuat() {
        val a = porneste(admin = true)
        s.ruta("POST", "/api/alerta-raft/1/urgent", 200, "{}")
        s.ruta("POST", "/api/alerta-raft/1/anuleaza", 200, "{}")
        s.ruta("POST", "/api/alerta-raft/4/anuleaza-luat", 200, "{}")
        apasa(a.b.box, "Vanilie · 1 cutie")
        val lv = dialog().listView
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it) == "Urgent" }
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong())
        asteaptaCerere("POST", "/api/alerta-raft/1/urgent")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val card = gaseste(a.b.box, "Vanilie · 1 cutie")!!.parent as View
        apasa(card, "Anulează")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        asteaptaCerere("POST", "/api/alerta-raft/1/anuleaza")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        apasa(gaseste(a.b.box, "Lavanda · 1 cutie")!!.parent as View, "Anulează luat")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        asteaptaCerere("POST", "/api/alerta-raft/4/anuleaza-luat")
        assertTrue(s.la("POST", "/api/alerta-raft/4/anuleaza-luat")[0].getHeader("X-Op-Id")!!.isNotBlank())
        assertTrue(TestApp.asteapta { ShadowToast.getTextOfLatestToast() == "Luat anulat · cutiile au revenit pe raft" })
    }

    /**
     * Indisponibil posts disponibil true, and with status now answering true the label turns to
     * Disponibil. Istoric loads facute for the station, and Toată stația reloads it. Tapping a row
     * reloads with helper=dan and toata_statia=1, so the wider scope carries into the filtered
     * request. Coadă brings the cards back.
     */
    @Test fun disponibil_siIstoric() {
        val a = porneste()
        s.ruta("POST", "/api/alerta-raft/disponibil", 200, "{}")
        s.ruta("GET", "/api/alerta-raft/facute", 200, """{"facute":[{"aroma":"Mosc","cutii":1,"helper":"dan","helper_nume":"Dan","ora":"10:00"}]}""")
        s.ruta("GET", "/api/alerta-raft/stare", 200, """{"disponibil":true}""")
        apasa(a.b.box, "Indisponibil")
        asteaptaCerere("POST", "/api/alerta-raft/disponibil")
        assertTrue(corp("POST", "/api/alerta-raft/disponibil").getBoolean("disponibil"))
        assertTrue(TestApp.asteapta { gaseste(a.b.box, "Disponibil") != null })
        apasa(a.b.box, "Istoric")
        assertTrue(TestApp.asteapta { gaseste(a.b.box, "Mosc · 1 cutii · Dan · 10:00") != null })
        assertEquals("/api/alerta-raft/facute?statie=Parfumuri", s.la("GET", "/api/alerta-raft/facute")[0].path)
        apasa(a.b.box, "Toată stația")
        assertTrue(TestApp.asteapta { s.la("GET", "/api/alerta-raft/facute").size == 2 })
        apasa(a.b.box, "Mosc · 1 cutii · Dan · 10:00")
        assertTrue(TestApp.asteapta { s.la("GET", "/api/alerta-raft/facute").size == 3 })
        assertEquals("/api/alerta-raft/facute?statie=Parfumuri&helper=dan&toata_statia=1", s.la("GET", "/api/alerta-raft/facute")[2].path)
        apasa(a.b.box, "Coadă")
        assertTrue(TestApp.asteapta { texte(a.b.box).any { it.startsWith("URGENT") } })
    }

    /**
     * Two rows are added to CosRaft before the tap. Fără scan starts CosRaftActivity, built here
     * from the intent the queue screen started. + raises row one to 2 boxes. The send button,
     * whose label comes from CosRaft.text, posts one lot whose X-Op-Id equals the lotId read
     * beforehand. Only the row the server rejected (K2) stays, showing Stoc zero.
     */
    @Test fun cosul_dinCoada_pleacaCaLot_ramaseCuEroare() {
        val q = porneste()
        CosRaft.adauga(TestApp.ctx, "K1", "Cocos", null, "CUT-1")
        CosRaft.adauga(TestApp.ctx, "K2", "Mosc", null, null)
        val lot = CosRaft.lotId(TestApp.ctx)
        s.ruta("POST", "/api/alerta-raft/lot", 200, """{"rezultate":[{"cheie":"K1"},{"cheie":"K2","eroare":"Stoc zero"}]}""")
        apasa(q.b.box, "Fără scan")
        val a = Robolectric.buildActivity(CosRaftActivity::class.java, shadowOf(q).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val box: ViewGroup = a.findViewById(R.id.box)!!
        apasa(box, "+")
        apasa(box, CosRaft.text(a))
        asteaptaCerere("POST", "/api/alerta-raft/lot")
        val r = s.la("POST", "/api/alerta-raft/lot")[0]
        assertEquals(lot, r.getHeader("X-Op-Id"))
        val randuri = JSONObject(r.body.readUtf8()).getJSONArray("randuri")
        assertEquals(2, randuri.getJSONObject(0).getInt("cutii"))
        assertTrue(TestApp.asteapta { CosRaft.randuri(a).map { it.optString("eroare") } == listOf("Stoc zero") })
        assertTrue(gaseste(box, "Stoc zero") != null)
    }

    /**
     * Choosing RO-ALERT stores TON_RO_ALERT and updates the Acum label. Ticking Alarmă puternică
     * sets the flag read back through SunetRaft.puternica.
     */
    @Test fun sunetul_dinMeniu_tonSiAlarmaPuternica() {
        server(admin = true)
        val a = TestApp.deschide("Sunet cereri la raft", SunetRaftActivity::class.java)
        val root = a.window.decorView
        apasa(root, "RO-ALERT")
        assertEquals(SunetRaft.TON_RO_ALERT, SunetRaft.tonAles(a))
        assertTrue(gaseste(root, "Acum: RO-ALERT") != null)
        (gaseste(root, "Alarmă puternică") as CheckBox).performClick()
        assertTrue(SunetRaft.puternica(a))
    }

    /**
     * The helper list for Parfumuri loads first. The RO-ALERT box, starting from false, posts
     * ro_alert true. A confirmed Scoate sends DELETE with user=ana in the query. The account
     * search sends q=da, and tapping + Dan posts user dan. There are 2 s idles between steps.
     */
    @Test fun helperiStatie_dinMeniu_lista_adauga_scoate_roAlert() {
        server(admin = true)
        s.ruta("GET", "/api/alerta-raft/admin/helperi", 200, """{"ro_alert":false,"helperi":[{"user":"ana","nume":"Ana","disponibil":true}]}""")
        s.ruta("GET", "/api/alerta-raft/admin/conturi", 200, """{"conturi":[{"user":"dan","nume":"Dan"}]}""")
        s.ruta("POST", "/api/alerta-raft/admin/setari", 200, "{}")
        s.ruta("POST", "/api/alerta-raft/admin/helperi", 200, "{}")
        s.ruta("DELETE", "/api/alerta-raft/admin/helperi", 200, "{}")
        val a = TestApp.deschide("Helperi stație", HelperiAdminActivity::class.java)
        val box: ViewGroup = a.findViewById(R.id.box)!!
        assertTrue(TestApp.asteapta { gaseste(box, "Ana (ana) · disponibil") != null })
        assertEquals("/api/alerta-raft/admin/helperi?statie=Parfumuri", s.la("GET", "/api/alerta-raft/admin/helperi")[0].path)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        (gaseste(box, "RO-ALERT pe stație") as CheckBox).performClick()
        asteaptaCerere("POST", "/api/alerta-raft/admin/setari")
        assertTrue(corp("POST", "/api/alerta-raft/admin/setari").getBoolean("ro_alert"))
        apasa(box, "Scoate")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        asteaptaCerere("DELETE", "/api/alerta-raft/admin/helperi")
        assertEquals("/api/alerta-raft/admin/helperi?statie=Parfumuri&user=ana", s.la("DELETE", "/api/alerta-raft/admin/helperi")[0].path)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        apasa(box, "+ Adaugă helper")
        val root = dialog().window!!.decorView
        gasesteEdit(root).setText("da")
        apasa(root, "Caută")
        assertTrue(TestApp.asteapta { gaseste(root, "+ Dan (dan)") != null })
        assertEquals("/api/alerta-raft/admin/conturi?q=da", s.la("GET", "/api/alerta-raft/admin/conturi")[0].path)
        apasa(root, "+ Dan (dan)")
        asteaptaCerere("POST", "/api/alerta-raft/admin/helperi")
        assertEquals("dan", corp("POST", "/api/alerta-raft/admin/helperi").getString("user"))
    }

    /**
     * No screen is opened here. Ids 1 and 2 are stored as already seen and the strong alarm is on.
     * The boot broadcast starts AscultRaftService, which posts Cerere nouă la raft for Trandafir
     * (URGENT) on the channel SunetRaft.canal gives and leaves AlarmaRaft running.
     */
    @Test fun dupaPornire_serviciulAnuntaCerereaNouaSiAlarma() {
        s = TestApp.server()
        val ctx = TestApp.ctx
        s.ruta("GET", "/api/alerta-raft/coada", 200, coada)
        ctx.getSharedPreferences("alerta_raft_ui", 0).edit().putString("vazute", "1,2").commit()
        SunetRaft.seteazaPuternica(ctx, true)
        PornireReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Robolectric records a started service rather than running it, so the intent is popped
        // and the service is created and started by hand.
        val pornit = shadowOf(TestApp.ctx as android.app.Application).nextStartedService
        assertEquals(AscultRaftService::class.java.name, pornit.component!!.className)
        val serviciu = Robolectric.buildService(AscultRaftService::class.java, pornit).create().startCommand(0, 1)
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(TestApp.asteapta { shadowOf(nm).allNotifications.any { it.extras.getString("android.title") == "Cerere nouă la raft" } })
        val n = shadowOf(nm).allNotifications.first { it.extras.getString("android.title") == "Cerere nouă la raft" }
        assertEquals("Trandafir (URGENT)", n.extras.getCharSequence("android.text").toString())
        assertEquals(SunetRaft.canal(ctx), n.channelId)
        assertTrue(AlarmaRaft.pornita)
        serviciu.destroy()
    }
}
