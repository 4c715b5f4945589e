/*
 * Robolectric tests drive the batch-picking screen. Orders or lot codes are scanned through the
 * HardwareScan listener or a decode broadcast. The tests then group lines by SKU, shelf or order,
 * and mark everything prepared either online or into PickQueue. They also cover restoring a saved
 * lot, changing a default shelf, cancelled-label alerts, station printing and the shelf question
 * for the remaining quantity. BatchStore is shared static state, so inainte clears both its memory
 * and its saved copy and routes the two order fixtures, and dupa clears memory again. Each scan
 * waits for busy to drop, and each tap first idles 2 s.
 */
package ro.norleza.awbscanner

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class BatchPickTest {
    private lateinit var s: ServerStandIn
    /**
     * Order 100 has S1 (1 piece, shelf A-01, code R1) and S2 (2 pieces, no shelf). Order 101 has
     * S1 ×3 on the same shelf, so after both scans the SKU view totals S1 ×4.
     */
    private val comanda100 = """{"order":"100","awb":"AWB1","items":[{"sku":"S1","title":"Tricou","qty":1,"shelf":"A-01","shelf_code":"R1"},{"sku":"S2","title":"Cana","qty":2}]}"""
    private val comanda101 = """{"order":"101","awb":"AWB2","items":[{"sku":"S1","title":"Tricou","qty":3,"shelf":"A-01","shelf_code":"R1"}]}"""

    @Before fun inainte() {
        s = TestApp.server()
        // The saved copy must also go, or the screen would restore a lot left by an earlier test
        // when it opens.
        BatchStore.clear(); BatchStore.stergeSalvat(TestApp.ctx)
        s.ruta("GET", "/api/scan/AWB1", 200, comanda100)
        s.ruta("GET", "/api/scan/AWB2", 200, comanda101)
    }

    @After fun dupa() { BatchStore.clear(); s.opreste() }

    /** The screen as the menu entry "Loturi / Batch" opens it (past the repeat-start window). */
    private fun porneste(): BatchPickActivity {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        return TestApp.deschide("Loturi / Batch", BatchPickActivity::class.java)
    }

    /**
     * Feeds the code to the listener the screen registered and waits until busy is false. !! fails
     * when no listener is registered for a.
     */
    private fun scaneaza(a: BatchPickActivity, cod: String) {
        HardwareScan.ascultator(a)!!.invoke(cod)
        assertTrue(TestApp.asteapta { !a.busy })
    }

    /**
     * Returns the views, not just their text, so callers can click them or filter the EditTexts.
     */
    private fun texte(v: View): List<TextView> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texte(v.getChildAt(it)) }
        is TextView -> listOf(v)
        else -> emptyList()
    }

    /**
     * Matches by prefix, so labels with trailing counts or details still match. The first
     * depth-first hit wins.
     */
    private fun gaseste(v: View, inceput: String): TextView =
        texte(v).firstOrNull { it.text.startsWith(inceput) } ?: throw AssertionError("lipsește „$inceput”: " + texte(v).map { it.text })

    /** A tap, past the buttons' double-tap window. */
    private fun apasa(a: BatchPickActivity, inceput: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // asteapta(300) with a condition that is never true simply waits 300 ms for the click's
        // work.
        gaseste(a.b.box, inceput).performClick(); TestApp.asteapta(300) { false }
    }

    /**
     * Entries are keyed by order number in scan order, with one lookup per code. Ticking S1 ×4
     * adds lowercase s1 to pickedSkus and flips the box to ☑. Debifează clears it. In Comenzi,
     * order 101's first line is stored as 101#0. The Scoate tapped removes order 101 and drops
     * that line key as well.
     */
    @Test fun comenzileScanate_sevadPeSkuSiPeRaft_siSeBifeaza() {
        val a = porneste()
        scaneaza(a, "AWB1"); scaneaza(a, "AWB2")
        assertEquals(listOf("100", "101"), BatchStore.entries.keys.toList())
        assertEquals(1, s.la("GET", "/api/scan/AWB2").size)
        apasa(a, "Pe SKU")
        apasa(a, "☐ S1 ×4 · Tricou · A-01")
        assertTrue("s1" in BatchStore.pickedSkus)
        gaseste(a.b.box, "☑ S1 ×4")
        apasa(a, "Pe raft")
        gaseste(a.b.box, "Fără raft")
        apasa(a, "Debifează")
        assertFalse("s1" in BatchStore.pickedSkus)
        apasa(a, "Comenzi")
        apasa(a, "☐ S1 · Tricou ×3 · A-01")
        assertTrue("101#0" in BatchStore.pickedLines)
        apasa(a, "Scoate")
        assertEquals(setOf("100"), BatchStore.entries.keys)
        assertFalse("101#0" in BatchStore.pickedLines)
    }

    /**
     * One batch POST carries the codes in scan order. With ok results every entry is prepared, the
     * toast begins Pregătite: 2 and ✓ PREGĂTITĂ appears. The button label counts entries.
     */
    @Test fun marcheazaToate_online() {
        s.ruta("POST", "/api/scan-pick-batch", 200, """{"results":[{"code":"AWB1","ok":true},{"code":"AWB2","ok":true}]}""")
        val a = porneste()
        scaneaza(a, "AWB1"); scaneaza(a, "AWB2")
        apasa(a, "MARCHEAZĂ TOATE PREGĂTITE (2)")
        assertTrue(TestApp.asteapta { !a.busy })
        val corp = JSONObject(s.la("POST", "/api/scan-pick-batch").single().body.readUtf8())
        assertEquals("AWB1", corp.getJSONArray("codes").getString(0))
        assertTrue(BatchStore.entries.values.all { it.prepared })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pregătite: 2"))
        gaseste(a.b.box, "✓ PREGĂTITĂ")
    }

    /**
     * Both the batch endpoint and the per-order pick answer errors. The order lands in PickQueue
     * (size 1) and is still marked prepared locally.
     */
    @Test fun marcheazaToate_faraServer_intraInCoada() {
        s.ruta("POST", "/api/scan-pick-batch", 500, """{"detail":"cade"}""")
        s.ruta("POST", "/api/scan/AWB1/pick", 503, "{}")
        val a = porneste()
        scaneaza(a, "AWB1")
        apasa(a, "MARCHEAZĂ TOATE PREGĂTITE (1)")
        assertTrue(TestApp.asteapta { !a.busy })
        assertTrue(ShadowToast.getTextOfLatestToast().contains("în coadă: 1"))
        assertEquals(1, PickQueue.size(a))
        assertTrue(BatchStore.entries["100"]!!.prepared)
    }

    /**
     * LOT-7 is claimed with primele=15 and returns the first sheet with urmator 1. The rest is
     * fetched from de_la=1 with cate=25, urmator null ends it, and lotRest is 0. Order 101 sits at
     * lot position 2 and the header reads 2/2.
     */
    @Test fun foaiaLot_primeleFise_apoiRestulInFundal() {
        s.ruta("POST", "/api/lot/LOT-7/claim", 200,
            """{"lot":"LOT-7","total":2,"fise":[$comanda100],"urmator":1}""")
        s.ruta("GET", "/api/lot/LOT-7/fise", 200, """{"fise":[$comanda101],"urmator":null}""")
        val a = porneste()
        scaneaza(a, "LOT-7")
        assertTrue(TestApp.asteapta { BatchStore.entries.size == 2 && BatchStore.lotRest == 0 })
        assertEquals("/api/lot/LOT-7/claim?primele=15", s.la("POST", "/api/lot/LOT-7/claim").single().path)
        assertEquals("/api/lot/LOT-7/fise?de_la=1&cate=25", s.la("GET", "/api/lot/LOT-7/fise").single().path)
        assertEquals(2, BatchStore.entries["101"]!!.pozLot)
        gaseste(a.b.box, "LOT-7 · 2/2 fișe")
    }

    /**
     * With station Teliu, the screen asks loturi-asteptare for it on open and shows a banner with
     * the count. Tapping the banner claims through lot-asteptare/Teliu, setting lotCode LOT-9 with
     * order 100.
     */
    @Test fun preiaLotulDinAsteptareaStatiei() {
        Prefs.setStatie(TestApp.ctx, "Teliu")
        s.ruta("GET", "/api/loturi-asteptare", 200, """{"loturi":[{"lot":"LOT-9"}]}""")
        s.ruta("POST", "/api/lot-asteptare/Teliu/claim", 200, """{"lot":"LOT-9","total":1,"fise":[$comanda100]}""")
        val a = porneste()
        assertTrue(TestApp.asteapta { texte(a.b.box).any { it.text.startsWith("1 loturi așteaptă la Teliu") } })
        apasa(a, "1 loturi așteaptă la Teliu")
        assertTrue(TestApp.asteapta { BatchStore.lotCode == "LOT-9" && !a.busy })
        assertEquals("/api/loturi-asteptare?statie=Teliu", s.la("GET", "/api/loturi-asteptare").first().path)
        assertEquals(setOf("100"), BatchStore.entries.keys)
    }

    /**
     * The claim carries poz 2 for order 101, and then memory is cleared. Reopening restores from
     * the saved copy and shows a Lot restaurat dialog. AWB2 now answers 404, so that entry stays
     * keyed AWB2 yet keeps position 2. stare-comenzi supplies etag E1, which the screen keeps in
     * etagOglinda.
     */
    @Test fun lotulSalvat_seRestaureazaDupaRepornire_pozitiaPeIntrareaEi() {
        s.ruta("POST", "/api/lot/LOT-7/claim", 200,
            """{"lot":"LOT-7","total":2,"fise":[$comanda100, ${JSONObject(comanda101).put("poz", 2)}]}""")
        scaneaza(porneste(), "LOT-7")
        BatchStore.clear()
        s.ruta("GET", "/api/scan/AWB2", 404, """{"detail":"negasit"}""")
        s.ruta("POST", "/api/stare-comenzi", 200, """{"etag":"E1","comenzi":[]}""")
        val a = porneste()
        assertTrue(TestApp.asteapta { !a.busy && BatchStore.entries.size == 2 })
        assertEquals("Lot restaurat", (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).let {
            org.robolectric.Shadows.shadowOf(it).title.toString() })
        assertEquals(1, BatchStore.entries["100"]!!.pozLot)
        assertEquals(2, BatchStore.entries["AWB2"]!!.pozLot)
        assertEquals("LOT-7", BatchStore.lotCode)
        assertTrue(TestApp.asteapta { a.etagOglinda == "E1" })
    }

    /**
     * Long-pressing the S1 line opens a dialog with one EditText. R9 is resolved through
     * shelf-resolve to B-02 and the line's loc becomes B-02. The product-default-shelf POST
     * carries sku and shelf_code, and locCode R9 is stored under lowercase s1.
     */
    @Test fun schimbaRaftulImplicit() {
        s.ruta("GET", "/api/shelf-resolve", 200, """{"name":"B-02"}""")
        s.ruta("POST", "/api/product-default-shelf", 200, "{}")
        val a = porneste()
        scaneaza(a, "AWB1")
        gaseste(a.b.box, "☐ S1 · Tricou").performLongClick()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        texte(d.window!!.decorView).filterIsInstance<EditText>().single().setText("R9")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestApp.asteapta { BatchStore.entries["100"]!!.lines[0].loc == "B-02" })
        assertEquals("/api/product-default-shelf?sku=S1&shelf_code=R9", s.la("POST", "/api/product-default-shelf").single().path)
        assertEquals("R9", BatchStore.products["s1"]!!.locCode)
    }

    /**
     * A 409 whose detail starts with eticheta_anulata marks entry 100 as dead, and etichetaBuna is
     * the code inside the brackets. Am scos coletul on the red dialog sets anulatScos, and the
     * card shows both facts.
     */
    @Test fun etichetaAnulata_ecranRosu_coletScos() {
        val a = porneste()
        scaneaza(a, "AWB1")
        s.ruta("GET", "/api/scan/AWB1", 409, """{"detail":"eticheta_anulata: comanda refacuta [eticheta buna: AWB1NOU99]"}""")
        scaneaza(a, "AWB1")
        val e = BatchStore.entries["100"]!!
        assertTrue(e.etichetaMoarta)
        assertEquals("AWB1NOU99", e.etichetaBuna)
        val rosu = ShadowDialog.getLatestDialog()
        gaseste(rosu.window!!.decorView, "Am scos coletul").performClick()
        TestApp.asteapta(300) { false }
        assertTrue(e.anulatScos)
        gaseste(a.b.box, "ETICHETĂ ANULATĂ · bună: AWB1NOU99 · scos")
    }

    /**
     * The same 409 occurs, but the screen, built from the intent the menu launched, is paused,
     * stopped and destroyed while the red dialog shows. The vibrator record is reset after 4 s,
     * and over the following 7 s no pattern is set.
     */
    @Test fun etichetaAnulata_ecranulInchisOpresteAlarma() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        val c = Robolectric.buildActivity(BatchPickActivity::class.java,
            shadowOf(TestApp.dinMeniu("Loturi / Batch")).nextStartedActivity).setup()
        scaneaza(c.get(), "AWB1")
        s.ruta("GET", "/api/scan/AWB1", 409, """{"detail":"eticheta_anulata: comanda refacuta [eticheta buna: AWB1NOU99]"}""")
        scaneaza(c.get(), "AWB1")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        c.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        ShadowVibrator.reset()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(0, shadowOf(TestApp.ctx.getSystemService(Vibrator::class.java)).pattern?.size ?: 0)
    }

    /**
     * With Teliu among the print stations, the button names it. The lot POST has an X-Op-Id
     * header, statie and cai. Job J1 is then read until its error shows in the dialog. The
     * negative button cancels it. The neutral button, after a second confirmation, posts
     * reincearca with stiu_ca_poate_dubla true, and reads continue until gata · 1/1.
     */
    @Test fun tiparireLaStatie_urmaresteAnuleazaReincearca() {
        Prefs.setStatie(TestApp.ctx, "Teliu")
        Prefs.setPrintStatii(TestApp.ctx, """["Teliu"]""")
        s.ruta("POST", "/api/print-statie/lot", 200, """{"id":"J1","stare":"in_coada","asteptat":1}""")
        s.ruta("GET", "/api/print-statie/joburi/J1", 200, """{"id":"J1","stare":"eroare","tiparite":0,"asteptat":1,"eroare":"fara hartie"}""")
        s.ruta("POST", "/api/print-statie/joburi/J1/reincearca", 200, """{"id":"J1","stare":"in_coada","asteptat":1}""")
        s.ruta("POST", "/api/print-statie/joburi/J1/anuleaza", 200, """{"id":"J1","stare":"anulat","asteptat":1}""")
        val a = porneste()
        scaneaza(a, "AWB1")
        apasa(a, "TIPĂREȘTE ETICHETELE · Teliu")
        assertTrue(TestApp.asteapta { !a.busy })
        val lot = s.la("POST", "/api/print-statie/lot").single()
        assertNotNull(lot.getHeader("X-Op-Id"))
        val corp = JSONObject(lot.body.readUtf8())
        assertEquals("Teliu", corp.getString("statie")); assertEquals("AWB1", corp.getJSONArray("cai").getString(0))
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Polls up to 6 s for text anywhere in the job dialog.
        fun arata(t: String) = TestApp.asteapta(6000) { texte(d.window!!.decorView).any { it.text.contains(t) } }
        assertTrue(arata("fara hartie"))
        // After the cancel the server reports the job cancelled, and the polling ends on it.
        s.ruta("GET", "/api/print-statie/joburi/J1", 200, """{"id":"J1","stare":"anulat","tiparite":0,"asteptat":1}""")
        // Counting reads before the cancel lets the next assertion require a read made after it.
        val citiri = s.la("GET", "/api/print-statie/joburi/J1").size
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(TestApp.asteapta { s.la("POST", "/api/print-statie/joburi/J1/anuleaza").isNotEmpty() })
        assertTrue(TestApp.asteapta(6000) { s.la("GET", "/api/print-statie/joburi/J1").size > citiri } && arata("anulat"))
        // The retry queues it again; the status is followed anew until it is printed.
        s.ruta("GET", "/api/print-statie/joburi/J1", 200, """{"id":"J1","stare":"gata","tiparite":1,"asteptat":1}""")
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestApp.asteapta { s.la("POST", "/api/print-statie/joburi/J1/reincearca").isNotEmpty() })
        assertTrue(JSONObject(s.la("POST", "/api/print-statie/joburi/J1/reincearca").single().body.readUtf8()).getBoolean("stiu_ca_poate_dubla"))
        assertTrue(arata("gata · 1/1"))
    }

    /**
     * MainActivity's Batch button starts the screen, and home is then paused and stopped.
     * statie/azi gives the daily line Azi la Teliu: 37 pregătite. A decode broadcast then reaches
     * only the batch screen: AWB1 is looked up once and home's lastLookupCode stays null.
     */
    @Test fun scanerulAjungeDoarLaEcranulDinFata_siCifraDeAziALotului() {
        Prefs.setStatie(TestApp.ctx, "Teliu"); Statia.intrebat = true
        s.ruta("GET", "/api/statie/azi", 200, """{"pregatite":37}""")
        val acasa = Robolectric.buildActivity(MainActivity::class.java).setup()
        acasa.get().b.btnBatch.performClick()
        val i = shadowOf(acasa.get()).nextStartedActivity
        acasa.pause().stop()
        val a = Robolectric.buildActivity(BatchPickActivity::class.java, i).setup().get()
        // The result is not asserted; gaseste on the next line fails if the line never appeared.
        TestApp.asteapta { texte(a.b.box).any { it.text.startsWith("Azi la Teliu: 37") } }
        gaseste(a.b.box, "Azi la Teliu: 37 pregătite")
        TestApp.ctx.sendBroadcast(Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", "AWB1"))
        assertTrue(TestApp.asteapta { "100" in BatchStore.entries && !a.busy })
        assertEquals(null, acasa.get().lastLookupCode)
        assertEquals(1, s.la("GET", "/api/scan/AWB1").size)
    }

    /** S1 of the marked lot is not found: the shortage is confirmed and the rest closed with [restulRaspunde]. */
    private fun marfaNegasitaLaS1(restulRaspunde: Int, corp: String) {
        s.ruta("POST", "/api/scan-pick-batch", 200, """{"results":[{"code":"AWB1","ok":true}]}""")
        s.ruta("GET", "/api/shelf-resolve", 200, """{"name":"A-01","items":[]}""")
        s.ruta("POST", "/api/lipsa-marfa", 200, """{"gasit":0,"hold":[{"ok":true}]}""")
        s.ruta("POST", "/api/scan/AWB1/pick-rest", restulRaspunde, corp)
        val a = porneste()
        scaneaza(a, "AWB1")
        apasa(a, "MARCHEAZĂ TOATE PREGĂTITE (1)")
        assertTrue(TestApp.asteapta { !a.busy })
        apasa(a, "Pe SKU")
        // In the SKU view, a long press on S1 opens a list. Item 1 leads to an AppCompat
        // confirmation. Accepting it posts lipsa-marfa and then pick-rest, which answers with
        // restulRaspunde and corp.
        gaseste(a.b.box, "☐ S1 ×1").performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog })
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestApp.asteapta { s.la("POST", "/api/scan/AWB1/pick-rest").isNotEmpty() })
    }

    /**
     * lipsa-marfa names AWB1 under comenzi. pick-rest carries order 100, sku S1 and lipsa=1 in its
     * query.
     */
    @Test fun marfaNegasitaInLot_lipsaSiRestulInchis() {
        marfaNegasitaLaS1(200, "{}")
        val lipsa = JSONObject(s.la("POST", "/api/lipsa-marfa").single().body.readUtf8())
        assertEquals("AWB1", lipsa.getJSONArray("comenzi").getJSONObject(0).getString("code"))
        assertEquals("/api/scan/AWB1/pick-rest?order=100&sku=S1&lipsa=1", s.la("POST", "/api/scan/AWB1/pick-rest").single().path)
    }

    /**
     * A 409 from pick-rest appears as a toast with the server's detail text.
     */
    @Test fun marfaNegasitaInLot_restulRefuzatSeArata() {
        marfaNegasitaLaS1(409, """{"detail":"Rest: deja închis"}""")
        assertTrue(TestApp.asteapta { ShadowToast.showedToast("Rest: deja închis") })
    }

    /**
     * Screen one picks A-01 for AWB1. A second screen then opens its own shelf question for AWB2.
     * After a 3.5 s wait there is still no Scăzut toast and the question stays open. Scanning R1
     * answers it and posts pick-rest for AWB2.
     */
    @Test fun raftulRestului_preluatDeAltEcran_raspunsulVechiLasaDialogulNou() {
        // cere_raft asks for 1 more S1, and its only option is A-01 (code R1, qty 3). Both orders'
        // results carry it, so each screen asks the same question.
        val rest = """"cere_raft":[{"sku":"S1","rest":1,"optiuni":[{"code":"R1","name":"A-01","qty":3}]}]"""
        s.ruta("POST", "/api/scan-pick-batch", 200, """{"results":[{"code":"AWB1","ok":true,$rest},{"code":"AWB2","ok":true,$rest}]}""")
        s.ruta("POST", "/api/scan/AWB1/pick-rest", 200, """{"took":1,"shelf":"A-01"}""", 3000)
        s.ruta("POST", "/api/scan/AWB2/pick-rest", 200, """{"took":1,"shelf":"A-01"}""")
        val a1 = porneste()
        scaneaza(a1, "AWB1")
        apasa(a1, "MARCHEAZĂ TOATE PREGĂTITE (1)")
        assertTrue(TestApp.asteapta { IntrebaRaft.deschis() })
        val d1 = ShadowDialog.getLatestDialog()
        gaseste(d1.window!!.decorView, "A-01").performClick()
        // a second lot screen asks its own rest while the first screen's request still runs
        val a2 = porneste()
        scaneaza(a2, "AWB2")
        apasa(a2, "MARCHEAZĂ TOATE PREGĂTITE (1)")
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog() !== d1 && IntrebaRaft.deschis() })
        assertFalse(ShadowToast.showedToast("Scăzut: A-01 · 1 buc"))
        TestApp.asteapta(3500) { false }
        assertTrue(IntrebaRaft.deschis())
        assertTrue(IntrebaRaft.primesteScan("R1"))
        assertTrue(TestApp.asteapta { s.la("POST", "/api/scan/AWB2/pick-rest").isNotEmpty() })
    }
}
