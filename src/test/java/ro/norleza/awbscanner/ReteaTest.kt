/*
 * Exercises the network layer against a local server. It covers the auth and op-id headers on
 * writes, error details carried into Api.ApiException, and the offline queue drained by Drenor in
 * order with retries. It also covers the breaker opening on 5xx and I/O failures and closing on a
 * health probe, and the startup sync that lets orders and barcodes resolve offline. A server is
 * created before each test; afterwards Breaker.succes is called before the server stops, so no
 * test starts with an earlier test's failures.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReteaTest {
    private lateinit var s: ServerStandIn
    private val ctx get() = TestApp.ctx

    @Before fun pornire() { s = TestApp.server() }
    @After fun oprire() { Breaker.succes(ctx); s.opreste() }

    private fun retea(pornita: Boolean) = TestApp.retea(pornita)

    @Test fun scriereaPoartaAutorizareaSiOpId_iarDetaliulEroriiAjungeInExceptie() {
        s.ruta("POST", "/api/scan-settings", 200, "{}")
        Api.setScanSetting(ctx, "pick_complete_guard", true)
        val r = s.la("POST", "/api/scan-settings").single()
        assertEquals("Bearer T", r.getHeader("Authorization"))
        // The op id must be 36 characters of hex digits and dashes, the textual form of a UUID.
        assertTrue(r.getHeader("X-Op-Id")!!.matches(Regex("[0-9a-f-]{36}")))
        assertEquals("pick_complete_guard", r.requestUrl!!.queryParameter("key"))

        s.ruta("POST", "/api/barcode-override", 409, """{"detail":"Codul e deja pe alt produs"}""")
        val e = runCatching { Api.barcodeOverride(ctx, "SKU1", "123") }.exceptionOrNull() as Api.ApiException
        assertEquals(409, e.code)
        // The server's detail field becomes the exception message, and the HTTP status becomes
        // code.
        assertEquals("Codul e deja pe alt produs", e.message)
    }

    @Test fun faraRetea_rezultatulIntraInCoada_siSeTrimiteInOrdineCuAcelasiOp() {
        retea(false)
        Offline.queuePick(ctx, "AWB1", "#1", "SKU-A", 1)
        Offline.queuePick(ctx, "AWB2", "#2", "SKU-B", 2)
        assertEquals(2, Drenor.inAsteptare(ctx))
        // With the network off, nothing is sent and both picks wait in the queue.
        assertTrue(s.cereri.none { it.path!!.contains("/pick-item") })
        retea(true); Breaker.succes(ctx)
        // primul răspuns: serverul e ocupat; rândul rămâne și se retrimite cu același op
        s.ruta("POST", "/api/scan/AWB1/pick-item", 503, "{}")
        s.ruta("POST", "/api/scan/AWB2/pick-item", 200, "{}")
        Drenor.ruleazaSincron(ctx)
        // AWB2 would succeed, yet both rows remain, so the drain stops at the failed first row
        // instead of skipping it.
        assertEquals(2, Drenor.inAsteptare(ctx))
        s.ruta("POST", "/api/scan/AWB1/pick-item", 200, "{}")
        Drenor.ruleazaSincron(ctx)
        assertEquals(0, Drenor.inAsteptare(ctx))
        val a1 = s.la("POST", "/api/scan/AWB1/pick-item")
        val a2 = s.la("POST", "/api/scan/AWB2/pick-item").single()
        // AWB1 gets at least two tries that all carry one X-Op-Id, and AWB2 is sent only after
        // AWB1's last try.
        assertTrue(a1.size >= 2)
        assertEquals(1, a1.map { it.getHeader("X-Op-Id") }.distinct().size)
        assertTrue(s.cereri.indexOf(a2) > s.cereri.indexOf(a1.last()))
        // The sku is sent lowercased, SKU-B becoming sku-b, and the quantity 2 as text.
        assertEquals("sku-b", a2.requestUrl!!.queryParameter("sku"))
        assertEquals("2", a2.requestUrl!!.queryParameter("qty"))
    }

    @Test fun golirea_seOpresteLa401_iar4xxTerminalScoateRandul() {
        s.ruta("POST", "/api/scan/AWB3/pick-item", 404, """{"detail":"comanda nu exista"}""")
        s.ruta("POST", "/api/scan/AWB4/pick-item", 401, "{}")
        s.ruta("POST", "/api/scan/AWB5/pick-item", 200, "{}")
        retea(false)
        Offline.queuePick(ctx, "AWB3", "#3", "X", 1)
        Offline.queuePick(ctx, "AWB4", "#4", "Y", 1)
        Offline.queuePick(ctx, "AWB5", "#5", "Z", 1)
        retea(true); Breaker.succes(ctx)
        Drenor.ruleazaSincron(ctx)
        // The 404 is terminal, so the AWB3 row is dropped. The 401 stops the drain, so AWB4 stays
        // and AWB5 is never sent, which leaves 2 pending.
        assertEquals(2, Drenor.inAsteptare(ctx))
        assertTrue(s.la("POST", "/api/scan/AWB5/pick-item").isEmpty())
        assertFalse(Offline.areInCoadaComanda(ctx, "#3"))
        assertTrue(Offline.areInCoadaComanda(ctx, "#4"))
        // Clears the queue so the leftover rows do not reach later tests.
        Offline.clear(ctx)
    }

    @Test fun clapaSeDeschideLa502SiLaEroareIO_siSeInchideCandRaspundeSonda() {
        val stari = java.util.concurrent.CopyOnWriteArrayList<Boolean>()
        val asc: (Boolean) -> Unit = { stari += it }
        Breaker.asculta(asc)
        try {
            // scan-health answers 503, so the probe keeps failing until the route is switched to
            // 200.
            s.ruta("GET", "/api/scan-health", 503, "{}")
            s.ruta("GET", "/api/scan-can", 502, "{}")
            assertTrue(runCatching { Api.can(ctx) }.isFailure)
            // A 502 from an ordinary call reports open (true) to the listener first.
            assertEquals(true, stari.firstOrNull())
            s.ruta("GET", "/api/scan-health", 200, "{}")
            // Allows up to 8000 ms for the probe to succeed, close the breaker and report false.
            assertTrue(TestApp.asteapta(8000) { !Breaker.deschis() && stari.lastOrNull() == false })
            assertTrue(s.la("GET", "/api/scan-health").isNotEmpty())
            stari.clear()
            // With the server stopped, the next call fails at I/O level, and that must open the
            // breaker too.
            s.opreste()
            assertTrue(runCatching { Api.can(ctx) }.isFailure)
            assertEquals(true, stari.firstOrNull())
        } finally { Breaker.nuMaiAsculta(asc) }
    }

    @Test fun catalogulSiComenzileSeSincronizeazaLaPornire_iarCodulSeRezolvaOffline() {
        s.ruta("GET", "/api/scan-catalog", 200, """{"version":"v1","products":[{"sku":"SKU1","brand":"magazin","title":"Parfum X","barcodes":["5941234567890"],"locations":[]}]}""")
        s.ruta("GET", "/api/scan-orders?days=3", 200, """{"orders":[{"order":"#1001","store":"https://magazin.example","awb":"AWB123","codes":["AWB123"],"lines":[{"sku":"SKU1","qty":2}]}]}""")
        // Starting MainActivity triggers the catalog and orders sync.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // resolveOrder may throw before the sync has landed, hence the runCatching.
        assertTrue(TestApp.asteapta { runCatching { Offline.resolveOrder(ctx, "AWB123") }.getOrNull() != null })
        retea(false)
        val o = Offline.resolveOrder(ctx, "AWB123")!!
        assertEquals("#1001", o.getString("order"))
        // The order's lines become items, with the title filled from the catalog product that has
        // the same sku.
        assertEquals(2, o.getJSONArray("items").getJSONObject(0).getInt("qty"))
        assertEquals("Parfum X", o.getJSONArray("items").getJSONObject(0).getString("title"))
        assertNotNull(Offline.resolveProduct(ctx, "5941234567890"))
        TestApp.dinMeniu("Cache offline")
        val mesaj = TestApp.texte((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView)
        // The cache dialog ends a line with the last sync time in the form dd.MM.yyyy HH:mm.
        assertTrue(mesaj.any { it.text.contains(Regex("Ultima sincronizare: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d$")) })
        Offline.clear(ctx)
    }
}
