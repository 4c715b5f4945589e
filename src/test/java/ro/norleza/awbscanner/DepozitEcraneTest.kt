/*
 * Drives the warehouse screens against a stub HTTP server held in s. Each test registers canned
 * JSON routes, opens an activity from the menu or from the today summary, and clicks through views
 * and dialogs by their visible text. It then asserts the exact request paths, query strings and
 * headers the screen sent. Helpers walk the view tree to find text, climb to a clickable ancestor,
 * and poll until asynchronous loads, dialogs or toasts appear. A new server is built for every
 * test and stopped afterwards, so routes and recorded requests never carry over from one test to
 * the next.
 */
package ro.norleza.awbscanner

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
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
import org.robolectric.shadows.ShadowToast

/** Ecranele de depozit din Azi în depozit: punere la raft, stoc de verificat, trasee, magazine. */
@RunWith(RobolectricTestRunner::class)
class DepozitEcraneTest {
    /**
     * JUnit builds a new instance of the class for each test method, so every test gets its own
     * server with its own routes and request log.
     */
    private val s = TestApp.server()
    /**
     * Runs after every test, including failing ones, so the server never outlives its test.
     */
    @After fun gata() = s.opreste()

    /**
     * Collects TextViews depth-first in child order. EditText and Button extend TextView, so
     * inputs and buttons are included too; campuri relies on this to find the fields.
     */
    private fun texte(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texte(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * Matches by substring, not exact text, and the first hit in depth-first order wins. A short
     * label can therefore match a longer row that contains it.
     */
    private fun text(root: View, t: String) = texte(root).firstOrNull { it.text.toString().contains(t) }
    /** Așteaptă textul pe ecran și apasă pe el (sau pe primul părinte clicabil). */
    private fun apasa(root: View, t: String) {
        // Polls until the text appears. On failure, the message lists every visible text and every
        // request path seen so far, so it shows whether the screen or the server stalled.
        assertTrue("lipsește „$t” " + texte(root).map { it.text } + s.cereri.map { it.path }, TestApp.asteapta { text(root, t) != null })
        var v: View = text(root, t)!!
        // A row label is often a plain TextView inside a clickable container, so the click goes to
        // the nearest clickable ancestor.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }
    /**
     * Root of the whole window, so dialogs are searched through their own windows rather than
     * through this one.
     */
    private fun ecran(a: Activity) = a.window.decorView
    private fun <T : Activity> meniu(eticheta: String, c: Class<T>) = TestApp.deschide(eticheta, c)
    /** Azi în depozit (din meniu) → rândul [rand] → ecranul pornit de el. */
    private fun <T : Activity> dinAzi(rand: String, c: Class<T>): T {
        // These counts make the putaway, discrepancy and wave rows appear on the summary, so the
        // row named by rand exists.
        s.ruta("GET", "/api/warehouse-today", 200,
            """{"staging":{"qty":5,"aged_qty":0},"discrepancies":2,"open_waves":[{"id":1}]}""")
        val azi = meniu("Azi în depozit", TodayActivity::class.java)
        apasa(ecran(azi), rand)
        // The started intent is only recorded, not launched. Replaying it with buildActivity gives
        // the target screen the same extras it would get from a real tap.
        val i = shadowOf(azi).nextStartedActivity
        assertEquals(c.name, i.component?.className)
        return Robolectric.buildActivity(c, i).setup().get()
    }
    /**
     * The dialog's input fields in layout order. Tests index them by position, so reordering the
     * fields in a dialog changes which value goes where.
     */
    private fun campuri(d: Dialog) = texte(d.window!!.decorView).filterIsInstance<EditText>()
    /** Dialogul deschis după [d] (ShelfPicker, cantitate). */
    private fun urmatorul(d: Dialog): Dialog {
        // The identity check matters: right after its button is pressed, d can still be the latest
        // dialog, and the test must wait for the next dialog instead.
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog().let { it !== d && it?.isShowing == true } })
        return ShadowDialog.getLatestDialog()
    }
    /**
     * Each shelf's code differs from its display name (C1 is shown as A1, R7 as Z9-1). This lets
     * tests check that the UI picks shelves by name while the requests carry the code.
     */
    private val RAFTURI = """{"shelves":[{"code":"C1","name":"A1"},{"code":"R7","name":"Z9-1"}]}"""
    private fun dialog(): AlertDialog {
        // Waits for a showing dialog and casts it. Use it only where the latest dialog is an
        // AlertDialog.
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog()?.isShowing == true })
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
    /**
     * Waits for at least one request with that method and path, then returns the most recent one.
     * Its path includes the query string, and tests compare it verbatim, so parameter order
     * matters.
     */
    private fun cerere(metoda: String, cale: String) = TestApp.asteapta { s.la(metoda, cale).isNotEmpty() }
        .let { assertTrue("$metoda $cale netrimis", it); s.la(metoda, cale).last() }

    @Test fun aziDeschideSarcinile() {
        s.ruta("GET", "/api/warehouse-today", 200, """{"staging":{"qty":5,"aged_qty":0},"discrepancies":2,"open_waves":[{"id":1}],
            "returns_pending_total":1,"returns_pending":[{"order":"100","awb":"AWB1","days":2}]}""")
        val azi = meniu("Azi în depozit", TodayActivity::class.java)
        // nextStartedActivity consumes the recorded intent, so each row's target is checked right
        // after its own tap.
        for ((rand, tinta) in listOf("de pus la raft" to PutawayActivity::class.java,
                "stoc de verificat" to DiscrepancyActivity::class.java, "trasee de picking" to WaveActivity::class.java)) {
            apasa(ecran(azi), rand)
            assertEquals(tinta.name, shadowOf(azi).nextStartedActivity.component?.className)
        }
        // The returns row expands in place instead of starting an activity, so the check looks at
        // the same screen.
        apasa(ecran(azi), "retururi cu status de retur")
        assertNotNull(text(ecran(azi), "AWB AWB1"))
        // All processed meanwhile: the empty list still leads back to the summary.
        s.ruta("GET", "/api/warehouse-today", 200, """{"returns_pending_total":0,"returns_pending":[]}""")
        // Refreshing loads an empty returns list. Waiting for the second GET and for the hidden
        // progress bar makes sure the new data is drawn before going back.
        azi.findViewById<View>(R.id.btnRefresh)!!.performClick()
        assertTrue(TestApp.asteapta { s.la("GET", "/api/warehouse-today").size == 2 && azi.findViewById<View>(R.id.progress)!!.visibility == View.GONE })
        apasa(ecran(azi), "‹ Înapoi la Azi")
        // With every count missing or zero, the summary shows its nothing-pending text.
        assertTrue(TestApp.asteapta { text(ecran(azi), "Nimic restant") != null })
    }

    @Test fun punereLaRaft_peRaftulAles_sauDejaPeRaft() {
        s.ruta("GET", "/api/staging", 200, """{"items":[{"sku":"HA-1","title":"Cana","qty":4,"days":3}]}""")
        s.ruta("GET", "/api/shelf-list", 200, RAFTURI)
        s.ruta("POST", "/api/staging-putaway", 200, "{}")
        s.ruta("POST", "/api/staging-drop", 200, "{}")
        val a = meniu("Punere la raft", PutawayActivity::class.java)
        // The header sums the pending quantity: one item with qty 4 gives "4 buc".
        assertTrue(TestApp.asteapta { text(ecran(a), "ÎN AȘTEPTARE (4 buc)") != null })
        apasa(ecran(a), "Cana")
        var d = dialog()
        // 5 is more than the 4 pending, so the screen rejects it with a toast giving the range
        // 1–4.
        campuri(d)[0].setText("5")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestApp.asteapta { ShadowToast.getTextOfLatestToast() == "Cantitate invalidă (1–4)" })
        apasa(ecran(a), "Cana")
        d = dialog(); campuri(d)[0].setText("3")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The shelf is picked by its display name Z9-1, and the request must carry its code R7.
        apasa(urmatorul(d).window!!.decorView, "Z9-1")
        val r = cerere("POST", "/api/staging-putaway")
        // qty is the typed 3, not the full pending 4.
        assertEquals("/api/staging-putaway?sku=HA-1&qty=3&shelf_code=R7", r.path)
        assertEquals("Bearer T", r.getHeader("Authorization"))
        // A successful putaway reloads the staging list, hence the second GET.
        assertTrue(TestApp.asteapta { s.la("GET", "/api/staging").size == 2 })
        apasa(ecran(a), "Cana")
        // The neutral button sends the full pending 4 as a drop with reason deja_pe_raft, with no
        // shelf chosen.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertEquals("/api/staging-drop?sku=HA-1&qty=4&reason=deja_pe_raft", cerere("POST", "/api/staging-drop").path)
    }

    @Test fun stocDeVerificat_masterDupaRafturi() {
        s.ruta("GET", "/api/stock-discrepancy", 200,
            """{"items":[{"sku":"HA-1","title":"Cana","shelf_qty":3,"master_qty":5,"shelves":[{"code":"C1","name":"A1","qty":3}]}]}""")
        s.ruta("POST", "/api/product/HA-1/stock", 200, "{}")
        val a = dinAzi("stoc de verificat", DiscrepancyActivity::class.java)
        // The row shows the shelf total 3 next to master 5, and the difference 3 − 5 = −2 is shown
        // separately.
        assertTrue(TestApp.asteapta { text(ecran(a), "HA-1 · rafturi 3 · master 5") != null })
        assertNotNull(text(ecran(a), "-2"))
        apasa(ecran(a), "Cana")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming sets master to the shelf total, so qty=3 with apply=true is sent. The list
        // then reloads.
        assertEquals("/api/product/HA-1/stock?qty=3&apply=true", cerere("POST", "/api/product/HA-1/stock").path)
        assertTrue(TestApp.asteapta { s.la("GET", "/api/stock-discrepancy").size == 2 })
    }

    @Test fun trasee_deschideIaTrimiteInchide() {
        s.ruta("GET", "/api/wave-list", 200, """{"waves":[{"id":7,"name":"Dimineata","orders":2,"qty":3,"picked":1}]}""")
        s.ruta("GET", "/api/wave/7", 200,
            """{"id":7,"name":"Dimineata","lines":[{"sku":"HA-2","title":"Farfurie","qty":2,"picked":1,"shelf":"A1"}]}""")
        // All three wave actions return the same body; only the fact that they were sent is
        // checked.
        for (c in listOf("pick", "email-sheet", "close")) s.ruta("POST", "/api/wave/7/$c", 200, """{"to":"sef@x.ro"}""")
        val a = meniu("Trasee picking", WaveActivity::class.java)
        apasa(ecran(a), "Dimineata")
        apasa(ecran(a), "Farfurie")
        // For a line with qty 2 and picked 1, a tap sends qty=1 for that sku.
        assertEquals("/api/wave/7/pick?sku=HA-2&qty=1", cerere("POST", "/api/wave/7/pick").path)
        // Each wave action reloads the wave, so the GET count for wave 7 goes 2, then 3.
        assertTrue(TestApp.asteapta { s.la("GET", "/api/wave/7").size == 2 })
        apasa(ecran(a), "Foaia pe email")
        cerere("POST", "/api/wave/7/email-sheet")
        assertTrue(TestApp.asteapta { s.la("GET", "/api/wave/7").size == 3 })
        apasa(ecran(a), "Închide traseul")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        cerere("POST", "/api/wave/7/close")
        // Closing returns to the wave list, which loads again.
        assertTrue(TestApp.asteapta { s.la("GET", "/api/wave-list").size == 2 })
    }

    @Test fun traseuNou_trimiteComenzile() {
        s.ruta("GET", "/api/wave-list", 200, """{"waves":[]}""")
        s.ruta("POST", "/api/wave-create", 200, """{"id":9}""")
        s.ruta("GET", "/api/wave/9", 200, """{"id":9,"lines":[]}""")
        val a = meniu("Trasee picking", WaveActivity::class.java)
        apasa(ecran(a), "Traseu nou")
        val d = dialog()
        val campuri = texte(d.window!!.decorView).filterIsInstance<android.widget.EditText>()
        // The codes are separated by a comma, a space and a newline.
        campuri[0].setText("Seara"); campuri[1].setText("C-1, C-2\nC-3")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The codes become one comma-joined parameter (%2C) with the whitespace dropped. The id 9
        // from the response then opens that wave.
        assertEquals("/api/wave-create?codes=C-1%2CC-2%2CC-3&name=Seara", cerere("POST", "/api/wave-create").path)
        cerere("GET", "/api/wave/9")
    }

    @Test fun magazine_toateAlegeMagazinul() {
        s.ruta("GET", "/api/scan-stores", 200,
            """{"stores":[{"code":"emag","name":"eMag","products":10},{"code":"shop","name":"Shop Ro","products":3}]}""")
        s.ruta("GET", "/api/store-products", 200, """{"products":[{"sku":"HA-3","title":"Lampa","qty":0}]}""")
        val a = meniu("Magazine", StoreBrowseActivity::class.java)
        // On opening, the first store in the list is selected and its products are asked for with
        // no search text, a page of 100 from offset 0.
        assertEquals("/api/store-products?store=emag&q=&limit=100&offset=0", cerere("GET", "/api/store-products").path)
        // A product with qty 0 is labelled as out of stock.
        assertTrue(TestApp.asteapta { text(ecran(a), "fără stoc") != null })
        // The label counts the stores in the response: 2.
        apasa(ecran(a), "Toate magazinele (2)")
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog()?.isShowing == true })
        val foaie: Dialog = ShadowDialog.getLatestDialog()
        apasa(foaie.window!!.decorView, "Shop Ro")
        // Picking a store closes the sheet and reloads the products with that store's code.
        assertTrue(!foaie.isShowing)
        assertTrue(TestApp.asteapta { s.la("GET", "/api/store-products").size == 2 })
        assertEquals("/api/store-products?store=shop&q=&limit=100&offset=0", s.la("GET", "/api/store-products")[1].path)
    }

    @Test fun primire_scanCuCantitateSiBax() {
        s.ruta("GET", "/api/scan/HA-4", 200, """{"kind":"product","sku":"HA-4","title":"Vaza"}""")
        s.ruta("POST", "/api/staging-in", 200, """{"pending":6}""", 2000)
        s.ruta("GET", "/api/scan/BX-1", 200, """{"kind":"product","sku":"HA-4","title":"Vaza","bax_qty":40}""")
        s.ruta("POST", "/api/bax", 200, "{}")
        val a = meniu("Primire marfă", PrimireActivity::class.java)
        apasa(ecran(a), "Tastează SKU")
        var d = dialog()
        texte(d.window!!.decorView).filterIsInstance<android.widget.EditText>()[0].setText("HA-4")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog() !== d && ShadowDialog.getLatestDialog()?.isShowing == true })
        d = dialog()
        // The ×6 choice sets the quantity before confirming, so qty=6 is sent.
        apasa(d.window!!.decorView, "×6")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("/api/staging-in?sku=HA-4&qty=6", cerere("POST", "/api/staging-in").path)
        // A box scanned while that receive runs is sent after it.
        apasa(ecran(a), "Tastează SKU")
        d = dialog(); campuri(d)[0].setText("BX-1")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Scanning BX-1 resolves to product HA-4 with bax_qty 40. This yields a second staging-in
        // with qty 40, sent only after the first one.
        assertTrue(TestApp.asteapta { s.la("POST", "/api/staging-in").size == 2 })
        assertEquals("/api/staging-in?sku=HA-4&qty=40", s.la("POST", "/api/staging-in")[1].path)
        assertTrue(TestApp.asteapta { text(ecran(a), "PRIMITE ACUM") != null })
        apasa(ecran(a), "BAX nou")
        d = dialog()
        val f = texte(d.window!!.decorView).filterIsInstance<android.widget.EditText>()
        // The fields are barcode, sku and quantity, in that order.
        f[0].setText("BX-1"); f[1].setText("HA-4"); f[2].setText("40")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("/api/bax?barcode=BX-1&sku=HA-4&qty=40", cerere("POST", "/api/bax").path)
    }

    @Test fun containere_reconciliereCuUrmatorul() {
        // Only C44 has an arrival, so both the in-transit and the received section headers are
        // expected.
        s.ruta("GET", "/api/container-expected", 200, """{"containers":[{"ref":"C43","skus":2,"expected_qty":10,"received_qty":4},
            {"ref":"C44","arrived_at":"2024-05-01"}]}""")
        s.ruta("GET", "/api/container-expected/C43", 200, """{"received_qty":4,"expected_qty":10,"missing_qty":6,"lines":[]}""")
        s.ruta("GET", "/api/container-expected/C44", 200, """{"received_qty":1,"expected_qty":1,"missing_qty":0}""")
        val a = meniu("Containere", ContainersActivity::class.java)
        assertTrue(TestApp.asteapta { text(ecran(a), "PE DRUM") != null && text(ecran(a), "RECEPȚIONATE") != null })
        apasa(ecran(a), "2 SKU · 10 buc așteptate · primit 4")
        // The header reads received/expected and missing: 4/10, missing 6.
        assertTrue(TestApp.asteapta { text(ecran(a), "C43 — primit 4/10 (lipsă 6)") != null })
        apasa(ecran(a), "Următorul ›")
        // Next moves on to the following container and shows its position, 2 of 2.
        assertTrue(TestApp.asteapta { text(ecran(a), "C44 — primit 1/1 (lipsă 0)   ·   2/2") != null })
    }

    @Test fun consumabile_subPrag_consumManualPierdutDeteriorat() {
        s.ruta("POST", "/api/consumables/cutie-m/consume", 200, """{"taken":2}""")
        val a = cutieM()
        // Each triple is the button to tap, the dialog button to press and the reason expected in
        // the request. The loss dialog maps positive to lost and neutral to damaged.
        for ((i, x) in listOf(Triple("Consum manual", AlertDialog.BUTTON_POSITIVE, "manual"),
                Triple("Pierdere", AlertDialog.BUTTON_POSITIVE, "lost"), Triple("Pierdere", AlertDialog.BUTTON_NEUTRAL, "damaged")).withIndex()) {
            apasa(ecran(a), x.first)
            val d = dialog()
            campuri(d)[0].setText("2")
            d.getButton(x.second).performClick()
            assertTrue(TestApp.asteapta { s.la("POST", "/api/consumables/cutie-m/consume").size == i + 1 })
            // Each action adds one request, found at index i. No order is attached, so the order
            // parameter is sent blank.
            assertEquals("/api/consumables/cutie-m/consume?qty=2&reason=${x.third}&order=", s.la("POST", "/api/consumables/cutie-m/consume")[i].path)
        }
        // The toast uses the taken value from the response: 2.
        assertTrue(TestApp.asteapta { ShadowToast.getTextOfLatestToast() == "Scăzut: 2 buc" })
    }

    @Test fun stocDeVerificat_mutaIntreRafturiCaCorectie() {
        s.ruta("GET", "/api/stock-discrepancy", 200,
            """{"items":[{"sku":"HA-1","title":"Cana","shelf_qty":3,"master_qty":5,"shelves":[{"code":"C1","name":"A1","qty":3}]}]}""")
        s.ruta("GET", "/api/shelf-list", 200, RAFTURI)
        s.ruta("POST", "/api/shelf-transfer", 200, "{}")
        val a = dinAzi("stoc de verificat", DiscrepancyActivity::class.java)
        apasa(ecran(a), "Cana")
        var d = dialog()
        // The neutral button starts a move between shelves instead of changing master.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        d = urmatorul(d) as AlertDialog
        // Index 0 selects the only source shelf, C1, which holds 3.
        d.listView.performItemClick(d.listView.adapter.getView(0, null, d.listView), 0, 0)
        val picker = urmatorul(d)
        // The source shelf A1 is left out of the destination picker.
        assertTrue(text(picker.window!!.decorView, "A1") == null)
        apasa(picker.window!!.decorView, "Z9-1")
        d = urmatorul(picker) as AlertDialog
        // The quantity starts at the source shelf's 3; the test lowers it to 2.
        assertEquals("3", campuri(d)[0].text.toString())
        campuri(d)[0].setText("2")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // corectie=1 marks the move as a stock correction.
        assertEquals("/api/shelf-transfer?from_code=C1&to_code=R7&sku=HA-1&qty=2&corectie=1", cerere("POST", "/api/shelf-transfer").path)
    }

    @Test fun primire_continuuX1_cuRefContainer_siReconciliere() {
        s.ruta("GET", "/api/scan/HA-4", 200, """{"kind":"product","sku":"HA-4","title":"Vaza"}""")
        s.ruta("POST", "/api/staging-in", 200, """{"pending":1}""")
        s.ruta("GET", "/api/container-expected/C%2043", 200, """{"ref":"C 43","received_qty":1,"expected_qty":10,"missing_qty":9,
            "lines":[{"sku":"HA-4","title":"Vaza","received":1,"expected":10,"state":"lipsa"}]}""")
        val a = meniu("Primire marfă", PrimireActivity::class.java)
        // Turning on continuous mode changes the button text to the on state.
        apasa(ecran(a), "Mod continuu ×1: oprit")
        assertNotNull(text(ecran(a), "MOD CONTINUU ×1: PORNIT"))
        // The surrounding spaces are trimmed. The inner space is encoded as + in the query and as
        // %20 in the container path.
        texte(ecran(a)).filterIsInstance<EditText>()[0].setText(" C 43 ")
        apasa(ecran(a), "Tastează SKU")
        val d = dialog()
        campuri(d)[0].setText("HA-4")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("/api/staging-in?sku=HA-4&qty=1&ref=C+43", cerere("POST", "/api/staging-in").path)
        // In continuous mode each scan sends qty=1 without opening a quantity dialog, so the SKU
        // dialog stays the latest.
        assertTrue(ShadowDialog.getLatestDialog() === d)
        cerere("GET", "/api/container-expected/C%2043")
        // The banner shows 1/10 and missing 9 from the container response. Tapping it opens the
        // reconciliation view.
        apasa(ecran(a), "CONTAINER C 43: primit 1/10 buc — lipsă 9")
        assertNotNull(text(ecran(a), "RECONCILIERE C 43 — primit 1/10 (lipsă 9)"))
        assertNotNull(text(ecran(a), "1/10"))
        apasa(ecran(a), "‹ Înapoi la primire")
        assertNotNull(text(ecran(a), "PRIMITE ACUM"))
    }

    @Test fun primire_importLista_ceruRefulIntai() {
        s.ruta("POST", "/api/staging-in", 200, """{"pending":1}""")
        val a = meniu("Primire marfă", PrimireActivity::class.java)
        apasa(ecran(a), "Import listă")
        // Import needs the container ref first; without it, only a toast is shown.
        assertTrue(TestApp.asteapta { ShadowToast.getTextOfLatestToast() == "Scrie întâi ref-ul containerului" })
        texte(ecran(a)).filterIsInstance<EditText>()[0].setText("C43")
        apasa(ecran(a), "Import listă")
        val d = dialog()
        // The lines use a space, a semicolon and a tab as separators, and the blank line is
        // skipped. That gives three requests in order, each with ref C43.
        campuri(d)[0].setText("HA-1 100\nHA-2;50\n\nHA-3\t7")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestApp.asteapta { s.la("POST", "/api/staging-in").size == 3 })
        assertEquals(listOf("sku=HA-1&qty=100&ref=C43", "sku=HA-2&qty=50&ref=C43", "sku=HA-3&qty=7&ref=C43"),
            s.la("POST", "/api/staging-in").map { it.path!!.substringAfter('?') })
        assertTrue(TestApp.asteapta { ShadowToast.getTextOfLatestToast() == "Import: 3 înscrise" })
        // After the import, the reconciliation for that ref is fetched.
        cerere("GET", "/api/container-expected/C43")
    }

    /**
     * The consumable holds qty 2 against min_qty 5. It sits on one shelf, R7 (shown as Z9-1), and
     * has one assignment with qty_per 2. Several assertions below rely on these counts.
     */
    private val CUTIE_M = """{"code":"cutie-m","name":"Cutie M","qty":2,"barcode":"594","min_qty":5,
        "shelves":[{"code":"R7","name":"Z9-1","qty":2}],"assigned":[{"sku":"HA-9","title":"Cana","qty_per":2}]}"""
    /** Consumabile din meniu → detaliul „Cutie M”. */
    private fun cutieM(): ConsumablesActivity {
        // The low flag puts the item under the below-threshold heading in the list.
        s.ruta("GET", "/api/consumables", 200, """{"consumables":[{"code":"cutie-m","name":"Cutie M","qty":2,"low":true,"min_qty":5}]}""")
        s.ruta("GET", "/api/consumables/cutie-m", 200, CUTIE_M)
        val a = meniu("Consumabile", ConsumablesActivity::class.java)
        assertTrue(TestApp.asteapta { text(ecran(a), "SUB PRAG (5)") != null })
        apasa(ecran(a), "Cutie M")
        assertTrue(TestApp.asteapta { text(ecran(a), "Cutie M — 2 buc pe rafturi") != null })
        return a
    }

    @Test fun consumabile_nouEditeazaSterge() {
        s.ruta("POST", "/api/consumables", 200, """{"code":"cutie-m"}""")
        val a = cutieM()
        apasa(ecran(a), "Editează")
        var d = dialog()
        var f = campuri(d)
        // When editing, the code field (index 1) is disabled, so the code cannot change.
        assertTrue(!f[1].isEnabled)
        // The fields are name, code, barcode and minimum, in that order.
        f[0].setText("Cutie M mare"); f[2].setText("5949"); f[3].setText("8")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The unit is always sent as buc by this dialog, here and for a new item.
        assertEquals("/api/consumables?code=cutie-m&name=Cutie+M+mare&min_qty=8&barcode=5949&unit=buc", cerere("POST", "/api/consumables").path)
        assertTrue(TestApp.asteapta { s.la("GET", "/api/consumables/cutie-m").size == 2 })
        apasa(ecran(a), "Șterge")
        d = dialog()
        val msg = texte(d.window!!.decorView).joinToString { it.text }
        // The delete warning counts the assignments (1) and the quantity left on shelves (2).
        assertTrue(msg, "Cele 1 asignări se șterg" in msg && "Pe rafturi rămân 2 buc" in msg)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestApp.asteapta { s.la("POST", "/api/consumables").size == 2 })
        // Deleting is a deactivate POST to the same endpoint, not a separate call.
        assertEquals("/api/consumables?code=cutie-m&deactivate=1", s.la("POST", "/api/consumables")[1].path)
        // After deletion the list reloads and the screen shows the new-item button.
        assertTrue(TestApp.asteapta { s.la("GET", "/api/consumables").size == 2 && text(ecran(a), "Consumabil nou") != null })
        apasa(ecran(a), "Consumabil nou")
        d = dialog(); f = campuri(d)
        assertTrue(f[1].isEnabled)
        f[0].setText("Cutie L"); f[1].setText("cutie-l")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestApp.asteapta { s.la("POST", "/api/consumables").size == 3 })
        // With barcode and minimum left blank, min_qty is sent as 0.
        assertEquals("/api/consumables?code=cutie-l&name=Cutie+L&min_qty=0&barcode=&unit=buc", s.la("POST", "/api/consumables")[2].path)
    }

    @Test fun consumabile_asignareNouaSiStearsa() {
        s.ruta("POST", "/api/consumables/assign", 200, """{"removed":true}""")
        val a = cutieM()
        apasa(ecran(a), "Asignează produs")
        var d = dialog()
        // The comma decimal "0,5" is sent as 0.5.
        campuri(d)[0].setText("HA-7"); campuri(d)[1].setText("0,5")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("/api/consumables/assign?sku=HA-7&cons_code=cutie-m&qty_per=0.5", cerere("POST", "/api/consumables/assign").path)
        // Tapping the assignment row opens it for editing with the SKU locked.
        apasa(ecran(a), "2/buc")
        d = dialog()
        assertTrue(!campuri(d)[0].isEnabled && campuri(d)[0].text.toString() == "HA-9")
        // Setting qty_per to 0 sends 0.0, which removes the assignment; the toast follows
        // removed:true.
        campuri(d)[1].setText("0")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestApp.asteapta { s.la("POST", "/api/consumables/assign").size == 2 })
        assertEquals("/api/consumables/assign?sku=HA-9&cons_code=cutie-m&qty_per=0.0", s.la("POST", "/api/consumables/assign")[1].path)
        assertTrue(TestApp.asteapta { ShadowToast.getTextOfLatestToast() == "Asignare ștearsă" })
    }

    @Test fun consumabile_punePeRaft_siDeschideRaftul() {
        s.ruta("GET", "/api/shelf-list", 200, RAFTURI)
        s.ruta("POST", "/api/shelf-add", 200, """{"qty":6}""")
        val a = cutieM()
        apasa(ecran(a), "Pune pe raft (manual)")
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog()?.isShowing == true })
        val picker = ShadowDialog.getLatestDialog()
        apasa(picker.window!!.decorView, "A1")
        val d = urmatorul(picker) as AlertDialog
        campuri(d)[0].setText("4")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The shelf is picked by name A1 but sent as code C1, and the consumable's code goes in
        // the sku parameter.
        assertEquals("/api/shelf-add?code=C1&sku=cutie-m&qty=4", cerere("POST", "/api/shelf-add").path)
        // The toast shows the added 4, the shelf name and the total 6 from the response.
        assertTrue(TestApp.asteapta { ShadowToast.getTextOfLatestToast() == "+4 pe A1 (total 6)" })
        apasa(ecran(a), "Z9-1    2 buc")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(ShelfViewActivity::class.java.name, i.component?.className)
        // Tapping a shelf row opens the shelf view with that shelf's code as the code extra.
        assertEquals("R7", i.getStringExtra("code"))
    }
}
