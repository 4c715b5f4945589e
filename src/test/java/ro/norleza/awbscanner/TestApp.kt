/*
 * Resets the app's singletons and settings so that each Robolectric test starts from a known
 * state, then drives the app's screens by their visible labels. server() clears static state
 * through reflection and waits for a running probe to finish. It then starts a ServerStandIn on a
 * free loopback port and writes base_url, and a login if one is given, into awb_prefs before
 * dropping Prefs' cache. asteapta drains the main looper while the server answers on its own
 * thread. dinMeniu and deschide tap a menu entry and rebuild the activity it started from its
 * intent, and texte collects every TextView in a view tree.
 */
package ro.norleza.awbscanner

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Shared test set-up: the stand-in server and the app's settings pointing at it. */
object TestApp {
    val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Locale.US keeps the digits ASCII whatever the device locale is, so the login_day that
     * server() stores always has the same shape.
     */
    fun azi(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** A validated network (true) or none (false), as Net.online reads it. */
    fun retea(pornita: Boolean) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        // With pornita false the capabilities object stays empty, so the active network reports
        // neither INTERNET nor VALIDATED.
        if (pornita) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Starts the stand-in, points base_url at it and (unless [token] is null) logs [user] in today,
     * with the network up, the breaker closed and BazaActivity's repeat-start guard cleared.
     */
    fun server(token: String? = "T", user: String = "ion", zi: String = azi()): ServerStandIn {
        // A null receiver works because ultimaTinta is a static field, so the reset reaches every
        // BazaActivity.
        BazaActivity::class.java.getDeclaredField("ultimaTinta").apply { isAccessible = true }.set(null, null)
        retea(true)
        Breaker.succes(ctx)
        // The app's objects outlive a test: a probe still running would answer for this test's
        // server, and caches would point at the previous test's files.
        val sonda = camp(Breaker, "sondaPornita") as java.util.concurrent.atomic.AtomicBoolean
        // Polls every 20 ms for at most 4000 ms; if the probe is still running after that, set-up
        // carries on anyway.
        val pana = System.currentTimeMillis() + 4000
        while (sonda.get() && System.currentTimeMillis() < pana) Thread.sleep(20)
        Statia.uita(); Statia.intrebat = false
        // Each Triple is an object, a private field and the value written straight into that
        // field, bypassing any setter. If a field is renamed, getDeclaredField throws
        // NoSuchFieldException and every test fails at set-up.
        for ((o, f, v) in listOf(Triple(Offline, "helper", null), Triple(Personal, "settings", null),
                Triple(PrintStatie, "incarcatLa", 0L), Triple(Drenor, "pauzaMs", 0L), Triple(Drenor, "nuInainteDe", 0L),
                Triple(Updater, "lastCheck", 0L), Triple(TemeEveniment, "catalog", null), Triple(TemeEveniment, "memo", null)))
            o.javaClass.getDeclaredField(f).apply { isAccessible = true }.set(o, v)
        (camp(androidx.core.content.FileProvider::class.java, "sCache") as HashMap<*, *>).clear()
        val s = ServerStandIn()
        // Port 0 lets the system pick a free port, so each test gets its own base_url.
        val url = s.porneste()
        val e = ctx.getSharedPreferences("awb_prefs", Context.MODE_PRIVATE).edit().putString("base_url", url)
        if (token != null) e.putString("token", token).putString("login_day", zi).putString("user", user)
        // commit() writes synchronously, so the file already holds these values when Prefs' cache
        // is dropped just below.
        e.commit()
        // Prefs migrates the plain file on its first read after this reset.
        Prefs::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(Prefs, null)
        if (token == null) Prefs.signOut(ctx)
        // AwbApp ran before this test, on the previous test's cached settings: apply this one's.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(Prefs.nightMode(ctx))
        return s
    }

    /**
     * A Class argument is read as a static field and anything else as an instance field.
     * getDeclaredField sees only fields declared on that exact class, not inherited ones.
     */
    private fun camp(o: Any, f: String): Any? {
        val c = o as? Class<*> ?: o.javaClass
        return c.getDeclaredField(f).apply { isAccessible = true }.get(if (o is Class<*>) null else o)
    }

    /** Runs the main looper until [cond] holds, for at most [ms]. */
    fun asteapta(ms: Long = 10000, cond: () -> Boolean): Boolean {
        val pana = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < pana) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return cond()
    }

    /** Opens the menu, taps the entry whose label starts with [eticheta], returns the menu. */
    fun dinMeniu(eticheta: String): MenuActivity {
        val m = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        // first throws NoSuchElementException when no text starts with eticheta; the click goes to
        // the label's direct parent.
        val tv = texte(m.window.decorView).first { it.text.toString().startsWith(eticheta) }
        (tv.parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return m
    }

    /** The activity the menu entry [eticheta] starts, built from that intent and set up. */
    fun <T : Activity> deschide(eticheta: String, cls: Class<T>): T {
        // nextStartedActivity is null when the tap started nothing, and the check below then fails
        // on i.component.
        val i = shadowOf(dinMeniu(eticheta)).nextStartedActivity
        check(i.component?.className == cls.name) { "meniul a pornit ${i.component}" }
        return Robolectric.buildActivity(cls, i).setup().get()
    }

    /**
     * Walks depth-first in child order, so texts come out in layout order; TextView subclasses
     * such as EditText and Button are included.
     */
    fun texte(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texte(v.getChildAt(it)) }
        else -> emptyList()
    }
}
