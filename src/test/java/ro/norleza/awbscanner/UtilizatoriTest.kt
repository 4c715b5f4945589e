package ro.norleza.awbscanner

import android.app.Activity
import android.os.Looper
import android.view.View
import java.time.Duration
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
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

/** Utilizatori (admin) și Scanul meu, pornite din meniu. */
@RunWith(RobolectricTestRunner::class)
class UtilizatoriTest {
    /**
     * JUnit makes a new instance for each test, so this initializer gives every test its own
     * server and freshly reset settings.
     */
    private val s = TestApp.server()
    @After fun gata() = s.opreste()

    /**
     * Dan has approved false and no title, and his id 3 is the one with an approve route.
     */
    private val USERS = """[{"id":1,"username":"ion","name":"Ion Pop","title":"Picker","role":"user","approved":true},
        {"id":2,"username":"ana","name":"Ana","title":"Ambalator","role":"admin","approved":true},
        {"id":3,"username":"dan@x.ro","name":"Dan","role":"user","approved":false}]"""

    private fun admin(): AdminActivity {
        // Written after server() dropped Prefs' cache, so the menu sees role admin when it is
        // built.
        TestApp.ctx.getSharedPreferences("awb_prefs", 0).edit().putString("role", "admin").commit()
        // A route path without a query matches any query, so these answer whatever parameters the
        // screen adds.
        s.ruta("GET", "/api/scan-admin", 200, """{"summary":{"today":12,"total":340},
            "stores":[{"name":"Magazin Nord","today":5}],"ops":[{"user":"ion","name":"Ion Pop","today":7}],
            "recent":[{"awb":"AWB77","user":"ion","store":"Magazin Nord","at":"10:15"}]}""")
        s.ruta("GET", "/api/auth/users", 200, USERS)
        for (m in listOf("POST", "PUT", "DELETE")) s.ruta(m, "/api/auth/users", 200, "{}")
        // Every row action answers 200 for ids 1 to 3, which lets stergereDupaConfirmare check
        // that only id 2 was deleted.
        for (id in 1..3) { s.ruta("PUT", "/api/auth/users/$id", 200, "{}"); s.ruta("DELETE", "/api/auth/users/$id", 200, "{}") }
        s.ruta("POST", "/api/auth/users/3/approve", 200, "{}")
        val a = TestApp.deschide("Utilizatori", AdminActivity::class.java)
        // Dan is the last account in USERS, so seeing his name means the list has loaded.
        asteaptaText(a, "Dan")
        return a
    }

    private fun texte(a: Activity) = TestApp.texte(a.window.decorView).map { it.text.toString() }
    private fun asteaptaText(a: Activity, t: String) =
        assertTrue("lipsește „$t” ${texte(a)}", TestApp.asteapta { texte(a).any { t in it } })
    private fun apasa(root: View, t: String) {
        var v: View = TestApp.texte(root).first { it.text.toString() == t }
        // Climbs to the first clickable ancestor, since a chip or row may keep its listener on a
        // container rather than on the label.
        while (!v.isClickable) v = v.parent as View
        klik(v)
    }
    /** Tap.once respinge atingerile din primele 1200 ms ale ceasului. */
    private fun klik(v: View) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); v.performClick() }
    /** Rândul contului [nume] → chip-ul [chip]. */
    private fun apasaPeRand(a: Activity, nume: String, chip: String) {
        // Matches the name followed by a newline, so only a row label counts, and its parent is
        // the row. apasa then searches inside that row alone.
        val rand = TestApp.texte(a.window.decorView).first { it.text.startsWith("$nume\n") }.parent as View
        apasa(rand, chip)
    }
    private fun Activity.ed(id: Int) = findViewById<EditText>(id)!!
    private fun Activity.v(id: Int) = findViewById<View>(id)!!
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun corp(m: String, cale: String): JSONObject {
        assertTrue(TestApp.asteapta { s.la(m, cale).isNotEmpty() })
        // readUtf8 consumes the recorded Buffer, so reading the same request a second time would
        // give an empty body.
        return JSONObject(s.la(m, cale).last().body.readUtf8())
    }

    @Test fun rezumatulSiConturile() {
        val a = admin()
        val t = texte(a)
        // 12 and 340 come from the summary in the scan-admin route.
        assertTrue(TestApp.asteapta { texte(a).any { it == "Azi: 12 scanări · Total: 340" } })
        // Each expected line is built from one entry of stores, ops or recent, and "Conturi (3)"
        // counts the three USERS. t serves only in the failure message.
        for (x in listOf("Magazin Nord: 5 azi", "Ion Pop: 7 azi", "AWB77 · ion · Magazin Nord · 10:15", "Conturi (3)"))
            assertTrue("$x în $t", texte(a).contains(x))
        assertTrue(texte(a).any { it.startsWith("Dan") && "așteaptă aprobare" in it })
        // single() also asserts that each endpoint was requested exactly once while the screen
        // loaded.
        assertEquals("Bearer T", s.la("GET", "/api/scan-admin").single().getHeader("Authorization"))
        assertEquals("Bearer T", s.la("GET", "/api/auth/users").single().getHeader("Authorization"))
    }

    @Test fun contNouCuFunctiaSiRolulAlese() {
        val a = admin()
        a.ed(R.id.newUser).setText("maria")
        a.ed(R.id.newPass).setText("s3cret")
        a.ed(R.id.newName).setText("Maria I")
        apasa(a.v(R.id.titleChips), "Ambalator")
        apasa(a.v(R.id.newRolBox), "Admin")
        klik(a.v(R.id.btnAdd))
        val j = corp("POST", "/api/auth/users")
        // Joins the five fields in a fixed order, so one assertion compares them all.
        assertEquals("maria|s3cret|admin|Maria I|Ambalator", listOf("username", "password", "role", "name", "title").joinToString("|") { j.getString(it) })
        asteaptaText(a, "Cont creat: maria")
        // A second GET means the list was fetched again after the account was created.
        assertTrue(TestApp.asteapta { s.la("GET", "/api/auth/users").size == 2 })
        assertEquals("", a.ed(R.id.newPass).text.toString())
    }

    @Test fun faraParolaNuTrimiteNimic() {
        val a = admin()
        a.ed(R.id.newUser).setText("maria")
        klik(a.v(R.id.btnAdd))
        asteaptaText(a, "Completează utilizatorul și parola")
        // Checked after the message appears, so the validation has already had its chance to send
        // a POST and did not.
        assertTrue(s.la("POST", "/api/auth/users").isEmpty())
    }

    @Test fun rolSchimbatSiContAprobat() {
        val a = admin()
        apasaPeRand(a, "Ion Pop", "Modifică")
        // The role choice is searched inside the dialog's own view tree, not in the activity.
        apasa(dialog().window!!.decorView, "Admin")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val j = corp("PUT", "/api/auth/users/1")
        // Name and title keep their USERS values, and no password key is sent when none is typed.
        assertEquals("admin|Ion Pop|Picker|false", "${j.getString("role")}|${j.getString("name")}|${j.getString("title")}|${j.has("password")}")
        apasaPeRand(a, "Dan", "Aprobă")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Role "user" is sent although no role was tapped in this dialog.
        assertEquals("user", corp("POST", "/api/auth/users/3/approve").getString("role"))
        asteaptaText(a, "Dan aprobat")
    }

    @Test fun stergereDupaConfirmare() {
        val a = admin()
        apasaPeRand(a, "Ana", "Șterge")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestApp.asteapta { s.la("DELETE", "/api/auth/users/2").size == 1 })
        asteaptaText(a, "Ana șters")
        // The row with id 1 was never confirmed, so no DELETE reached it.
        assertTrue(s.la("DELETE", "/api/auth/users/1").isEmpty())
    }

    @Test fun faraAdminNuApareUtilizatori() {
        // No role is written here, unlike in admin().
        val m = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val t = TestApp.texte(m.window.decorView).map { it.text.toString() }
        assertFalse("Utilizatori" in t)
        assertTrue("Scanul meu" in t)
    }

    @Test fun scanulMeuCifreRanduriSiCautare() {
        s.ruta("GET", "/api/scan-mine", 200, """{"today":3,"total":41,"recent":[
            {"awb":"AWB1","order":"#100","store":"Brașov","at":"09:00"},{"awb":"AWB2","order":"#101","store":"Cluj","at":"09:05"}]}""")
        val a = TestApp.deschide("Scanul meu", ScanulMeuActivity::class.java)
        asteaptaText(a, "AWB2")
        // The route has no query, so it still answers ?limit=60; la compares the path without its
        // query, while .path keeps it.
        assertEquals("/api/scan-mine?limit=60", s.la("GET", "/api/scan-mine").single().path)
        assertTrue(texte(a).containsAll(listOf("Azi: 3", "Total: 41", "AWB1 · #100\nBrașov · 09:00")))
        // The assertions below run without idling the looper, so the filter must apply during
        // setText itself. "BRASOV" still matches "Brașov".
        a.ed(R.id.search).setText("BRASOV")
        assertTrue(texte(a).any { "AWB1" in it })
        assertFalse(texte(a).any { "AWB2" in it })
        a.ed(R.id.search).setText("xyz")
        // When nothing matches, the list is replaced by this single message.
        assertTrue(texte(a).contains("Nimic găsit."))
    }
}
