/*
 * Robolectric tests for startup and the home and menu screens: login and sign-up, resuming a
 * session, app updates, home station figures, menu settings, and the Home button. Each test
 * creates its server through TestApp.server(...) and stores it in s, so @After can stop it.
 * Tokens, roles and choices go through Prefs, which tests read or seed directly. The results are
 * read from started intents, from the latest dialog or toast, and from the requests the server
 * recorded.
 */
package ro.norleza.awbscanner

import android.app.job.JobScheduler
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PornireTest {
    /**
     * Nullable because every test builds its own server, some with token = null or a different
     * day, and a few never keep it in a local.
     */
    private var s: ServerStandIn? = null
    @After fun oprire() { s?.opreste() }

    /**
     * A getter, so each use reads the current TestApp.ctx.
     */
    private val ctx get() = TestApp.ctx
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).create().start().resume().get()
    /**
     * Returns the class name of the next started activity, or null, without taking it off the
     * queue, so it can be polled.
     */
    private fun pornita(a: android.app.Activity) = shadowOf(a).peekNextStartedActivity()?.component?.className

    @Test fun login_campuriGoale_eroareaServerului_apoiIntraSiTineMinteUtilizatorul() {
        // Inside also, the local s is not in scope yet, since Kotlin locals are not visible in
        // their own initializer. So s = it assigns the property that oprire stops.
        val s = TestApp.server(token = null).also { s = it }
        val a = login()
        val user = a.findViewById<EditText>(R.id.user)!!; val pass = a.findViewById<EditText>(R.id.pass)!!
        val err = a.findViewById<TextView>(R.id.error)!!; val btn = a.findViewById<Button>(R.id.btnLogin)!!
        btn.performClick()
        assertEquals("Completeaza utilizator si parola", err.text.toString())

        s.ruta("POST", "/api/auth/login", 401, """{"detail":"Parolă greșită"}""")
        // The user name " ion " is sent trimmed as "ion", while the password "bun 1" is sent as
        // typed. The 401 reply's detail is shown in the error field.
        user.setText(" ion "); pass.setText("gresit"); btn.performClick()
        assertTrue(TestApp.asteapta { err.text.toString() == "Parolă greșită" })

        s.ruta("POST", "/api/auth/login", 200, """{"access_token":"tok9","role":"user","name":"Ion Pop"}""")
        pass.setText("bun 1"); btn.performClick()
        assertTrue(TestApp.asteapta { pornita(a) == MainActivity::class.java.name })
        val corp = JSONObject(s.la("POST", "/api/auth/login").last().body.readUtf8())
        assertEquals("ion", corp.getString("username")); assertEquals("bun 1", corp.getString("password"))
        // A successful login stores the returned token and display name.
        assertEquals("tok9", Prefs.token(ctx)); assertEquals("Ion Pop", Prefs.name(ctx))

        Prefs.signOut(ctx)
        // After signOut, a fresh login screen is expected to prefill the last user name.
        assertEquals("ion", login().findViewById<EditText>(R.id.user)!!.text.toString())
    }

    @Test fun reluareaSesiunii_tokenulDeAziDuceDirectAcasa() {
        TestApp.server().also { s = it }
        // With the default server, the stored token counts as today's. Creating the screen alone
        // must forward to MainActivity and finish the login screen.
        val a = Robolectric.buildActivity(LoginActivity::class.java).create().get()
        assertEquals(MainActivity::class.java.name, pornita(a)); assertTrue(a.isFinishing)
    }

    @Test fun reluareaSesiunii_tokenulDeIeriVerificatCuSonda() {
        // Yesterday's date is now minus 86,400,000 ms (one day), formatted as yyyy-MM-dd.
        val ieri = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date(System.currentTimeMillis() - 86_400_000))
        val s2 = TestApp.server(zi = ieri).also { s = it }
        s2.ruta("GET", "/api/scan-health", 200, "{}")
        val b = login()
        // Even though the health probe answers 200, an older token is expected to be cleared and
        // the user kept on the login screen.
        assertTrue(TestApp.asteapta { Prefs.token(ctx) == null })
        assertNull(pornita(b)); assertTrue(b.findViewById<Button>(R.id.btnLogin)!!.isEnabled)
        // Exactly one probe is sent, carrying the stored token as a Bearer header.
        assertEquals("Bearer T", s2.la("GET", "/api/scan-health").single().getHeader("Authorization"))
    }

    @Test fun contNou_siParolaUitata() {
        val s = TestApp.server(token = null).also { s = it }
        val a = login()
        a.findViewById<View>(R.id.btnSignup)!!.performClick()
        val su = Robolectric.buildActivity(SignupActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // The sign-up fields are, in order: email, name, password.
        val campuri = TestApp.texte(su.window.decorView).filterIsInstance<EditText>()
        campuri[0].setText("ion@firma.ro"); campuri[1].setText("Ion Pop"); campuri[2].setText("secret")
        s.ruta("POST", "/api/auth/signup", 200, """{"message":"Așteaptă aprobarea"}""")
        TestApp.texte(su.window.decorView).first { it.text == "Creează contul" }.performClick()
        assertTrue(TestApp.asteapta { TestApp.texte(su.window.decorView).any { it.text == "Așteaptă aprobarea" } })
        val corp = JSONObject(s.la("POST", "/api/auth/signup").single().body.readUtf8())
        assertEquals("ion@firma.ro", corp.getString("email")); assertEquals("Ion Pop", corp.getString("name"))

        s.ruta("POST", "/api/auth/forgot-password", 200, """{"message":"Link trimis"}""")
        a.findViewById<View>(R.id.btnForgot)!!.performClick()
        val d = dialog()
        TestApp.texte(d.window!!.decorView).filterIsInstance<EditText>().single().setText("ion@firma.ro")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // If this fails, the message shows how many toasts appeared.
        assertTrue(ShadowToast.shownToastCount().toString(), TestApp.asteapta { ShadowToast.getTextOfLatestToast() == "Link trimis" })
        assertEquals("ion@firma.ro", JSONObject(s.la("POST", "/api/auth/forgot-password").single().body.readUtf8()).getString("email"))
    }

    @Test fun actualizarea_laLogin_bannerAcasa_descarcare_siInstalareaPrinFileProvider() {
        val s = TestApp.server(token = null).also { s = it }
        // versionCode 400 is above the running build, which is reported as "7.0.13 (320)", so the
        // login screen offers the update.
        s.ruta("GET", "/api/download/app-latest", 200, """{"versionCode":400,"versionName":"8.0.0","url":""}""")
        login()
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog()?.let { d -> TestApp.texte(d.window!!.decorView).any { it.text.toString() == "v8.0.0. Actualizezi acum?" } } == true })
        assertEquals("7.0.13 (320)", s.la("GET", "/api/download/app-latest").first().getHeader("X-App-Version"))

        // A user name with diacritics still reaches the check.
        Prefs.save(ctx, Prefs.baseUrl(ctx)!!, "T", "user", "ștefan", "Ștefan")
        // lastCheck is set to 0 through reflection before MainActivity opens, and a new app-latest
        // request is then expected.
        Updater::class.java.getDeclaredField("lastCheck").apply { isAccessible = true }.setLong(Updater, 0L)
        // The download body is not an APK, so the banner tap must end in the dialog that begins
        // "Serverul încă pregătește".
        s.ruta("GET", "/api/download/awb-scanner.apk", 200, "nu e un apk")
        val m = Robolectric.buildActivity(MainActivity::class.java).setup()
        val banner = m.get().findViewById<TextView>(R.id.updateBanner)!!
        assertTrue(TestApp.asteapta { banner.visibility == View.VISIBLE })
        assertEquals("ștefan", s.la("GET", "/api/download/app-latest").last().getHeader("X-App-User"))
        banner.performClick()
        assertTrue(TestApp.asteapta { s.la("GET", "/api/download/awb-scanner.apk").isNotEmpty() })
        assertTrue(TestApp.asteapta { TestApp.texte(dialog().window!!.decorView).any { it.text.startsWith("Serverul încă pregătește") } })

        val apk = File(ctx.cacheDir, "awb-scanner-400.apk").apply { writeText("apk") }
        // A finished file is planted in pendingFile and installs are allowed. Pausing and resuming
        // MainActivity then makes it open that file through the FileProvider URI under cache.
        Updater::class.java.getDeclaredField("pendingFile").apply { isAccessible = true }.set(Updater, apk)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        m.pause().resume()
        val i = shadowOf(m.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("content://ro.norleza.awbscanner.fileprovider/cache/awb-scanner-400.apk", i.data.toString())
    }

    @Test fun acasa_cifreleStatiei_clapaSiCoada_golireaPornita() {
        val s = TestApp.server().also { s = it }
        s.ruta("GET", "/api/scan-can", 200, """{"stations":["Uzina 2"]}""")
        // The reply fills the station figures (12 and 5) and one "De pregătit" tile. The statii
        // reply fills the per-station panel.
        s.ruta("GET", "/api/statie/azi", 200, """{"pregatite":12,"ale_mele":5,"placi":[{"titlu":"De pregătit","valoare":"7"}]}""")
        s.ruta("GET", "/api/statii/azi", 200, """{"statii":[{"statie":"Teliu","pregatite":3}]}""")
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(TestApp.asteapta { m.b.statStCifra.text.toString() == "12" })
        assertEquals("5", m.b.statOmCifra.text.toString())
        assertEquals("Stația Uzina 2", m.b.statiaTa.text.toString())
        // The station sent in the query is the one allowed by /api/scan-can.
        assertEquals("Uzina 2", s.la("GET", "/api/statie/azi").last().requestUrl!!.queryParameter("statie"))
        assertTrue(TestApp.texte(m.b.lucruGrid).any { it.text == "De pregătit" })
        assertTrue(TestApp.texte(m.b.statiiPanou).any { it.text == "Teliu: 3 pregătite" })
        // Once home is open, a job with id 63801 is expected to be pending in JobScheduler.
        assertNotNull((ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(63801))

        s.ruta("POST", "/api/scan/AWB9/pick-item", 503, "{}")
        // A queued pick whose upload gets a 503 shows up as "⟳ 1", and the offline banner stays
        // hidden.
        Offline.queuePick(ctx, "AWB9", "#9", "S", 1)
        assertTrue(TestApp.asteapta { m.b.pending.text.toString() == "⟳ 1" && m.b.pending.visibility == View.VISIBLE })
        assertEquals(View.GONE, m.b.offlineBanner.visibility)
        Offline.clear(ctx)
        s.ruta("GET", "/api/statie/azi", 502, "{}"); s.ruta("GET", "/api/statii/azi", 502, "{}")
        // After the stats routes fail and Breaker.esec is called, the offline banner is expected
        // to appear.
        Breaker.esec(ctx, "test")
        assertTrue(TestApp.asteapta { m.b.offlineBanner.visibility == View.VISIBLE })
    }

    @Test fun meniul_cautare_statie_culoare_tema_vibratie_cache_iesire() {
        TestApp.server().also { s = it }
        val m = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        fun rand(e: String) = (TestApp.texte(m.window.decorView).first { it.text.startsWith(e) }.parent as View)
        fun alege(i: Int) = dialog().listView.let { it.performItemClick(it.getChildAt(i), i, i.toLong()) }
        // Searching "VIBRATIE" is expected to match "Vibrație" regardless of case and diacritics,
        // and to hide unrelated rows such as "Contul meu".
        TestApp.texte(m.window.decorView).filterIsInstance<EditText>().first().setText("VIBRATIE")
        val vazute = TestApp.texte(m.window.decorView).map { it.text.toString() }
        assertTrue("Vibrație" in vazute); assertFalse("Contul meu" in vazute)
        TestApp.texte(m.window.decorView).filterIsInstance<EditText>().first().setText("")

        // Item 2 of the station list is expected to be Teliu.
        rand("Stația").performClick(); dialog().listView.let { it.performItemClick(it.getChildAt(2), 2, 2) }
        assertEquals("Teliu", Statia.curenta(ctx))
        assertTrue(TestApp.texte(m.window.decorView).any { it.text == "Stația: Teliu" })

        rand("Culoare").performClick(); alege(1)
        assertEquals("verde", Prefs.accent(ctx))
        // Each later step builds a new menu instance and looks up its rows there.
        val m2 = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        fun rand2(e: String) = (TestApp.texte(m2.window.decorView).first { it.text.startsWith(e) }.parent as View)
        rand2("Temă").performClick(); alege(1)
        assertEquals("dark", Prefs.theme(ctx))
        // Restores light mode in AppCompatDelegate's default night mode, which is process-wide.
        Prefs.setTheme(ctx, "light"); androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(Prefs.nightMode(ctx))

        val m3 = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        fun rand3(e: String) = (TestApp.texte(m3.window.decorView).first { it.text.startsWith(e) }.parent as View)
        // Two lists open in turn: item 0 is picked in the first, item 3 in the second, and the
        // result for "ok" is expected to be "lunga".
        rand3("Vibrație").performClick(); alege(0); alege(3)
        assertEquals("lunga", Personal.vibratie(ctx, "ok"))

        // The network is off, so the queued pick stays in the queue for the cache dialog to count.
        TestApp.retea(false)
        Offline.queuePick(ctx, "", "#1", "S", 1)
        rand3("Cache offline").performClick()
        assertTrue(TestApp.texte(dialog().window!!.decorView).any { it.text.contains("În coadă: 1") && it.text.endsWith("Ultima sincronizare: niciodată") })
        // The negative button of the cache dialog is expected to empty the queue.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(TestApp.asteapta { Offline.numara(ctx) == 0 })

        rand3("Ieșire din cont").performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(m3).nextStartedActivity.component!!.className)
        assertNull(Prefs.token(ctx)); assertTrue(m3.isFinishing)
    }

    @Test fun meniul_setariPickingDoarPentruAdmin_salveazaDoarCeS_aSchimbat() {
        val s = TestApp.server().also { s = it }
        // With the default role, "Setări picking" is not listed.
        assertFalse(TestApp.texte(Robolectric.buildActivity(MenuActivity::class.java).setup().get().window.decorView).any { it.text == "Setări picking" })
        Prefs.save(ctx, Prefs.baseUrl(ctx)!!, "T", "admin", "ion", "Ion")
        s.ruta("GET", "/api/scan-settings", 200, """{"pick_complete_guard":false,"pick_guard":{"50 ML":true,"100 ML":false}}""")
        s.ruta("POST", "/api/scan-settings", 200, "{}")
        TestApp.dinMeniu("Setări picking")
        assertTrue(TestApp.asteapta { ShadowDialog.getLatestDialog()?.isShowing == true })
        val boxe = TestApp.texte(dialog().window!!.decorView).filterIsInstance<android.widget.CheckBox>()
        // Only "Gardă 100 ML" changes from its loaded value, so exactly one key/value pair is
        // expected to be posted.
        boxe.first { it.text == "Gardă 100 ML" }.isChecked = true
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(TestApp.asteapta { ShadowToast.getTextOfLatestToast() == "✓ 1 setări salvate" })
        val trimise = s.la("POST", "/api/scan-settings").map { it.requestUrl!!.queryParameter("key") to it.requestUrl!!.queryParameter("value") }
        assertEquals(listOf("pick_guard:100 ML" to "true"), trimise)
    }

    @Test fun meniul_temaDeEveniment_siVerificareaActualizarilor() {
        val s = TestApp.server().also { s = it }
        // The range 2000-01-01 to 2999-12-31 covers any current date, so the theme is always
        // offered.
        s.ruta("GET", "/api/scan-teme", 200, """{"teme":[{"id":"craciun","nume":"Crăciun","de_la":"2000-01-01","pana_la":"2999-12-31","baza":"verde","fisiere":{}}]}""")
        s.ruta("POST", "/api/scan-pref", 200, "{}")
        // versionCode 320 equals the running build, so the check reports that the app is up to
        // date.
        s.ruta("GET", "/api/download/app-latest", 200, """{"versionCode":320,"versionName":"7.0.13"}""")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(TestApp.asteapta { TemeEveniment.lista(ctx).isNotEmpty() })
        TestApp.dinMeniu("Teme de eveniment")
        dialog().listView.let { it.performItemClick(it.getChildAt(0), 0, 0) }
        assertEquals("craciun", Personal.eveniment(ctx)!!.getString("id"))
        // Choosing the event theme also sets the accent to its baza value.
        assertEquals("verde", Prefs.accent(ctx))
        TestApp.dinMeniu("Caută actualizări")
        assertTrue(TestApp.asteapta { TestApp.texte(dialog().window!!.decorView).any { it.text == "Ești pe ultima versiune (v7.0.13)." } })
    }

    @Test fun acasaDinOriceEcran() {
        TestApp.server().also { s = it }
        val p = TestApp.deschide("Contul meu", ProfilActivity::class.java)
        p.findViewById<View>(R.id.btnHome)!!.performClick()
        val i = shadowOf(p).nextStartedActivity
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        // The flags must be exactly CLEAR_TOP | SINGLE_TOP, which returns to the existing home
        // screen, and the profile screen must finish.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, i.flags)
        assertTrue(p.isFinishing)
    }
}
