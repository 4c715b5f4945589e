package ro.norleza.awbscanner

import android.content.Context
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared test set-up: the stand-in server and the app's settings pointing at it. */
object TestApp {
    val ctx: Context get() = RuntimeEnvironment.getApplication()

    fun azi(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** Starts the stand-in, points base_url at it and (unless [token] is null) logs [user] in today. */
    fun server(token: String? = "T", user: String = "ion", zi: String = azi()): ServerStandIn {
        Prefs::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(Prefs, null)
        val s = ServerStandIn()
        val url = s.porneste()
        val e = ctx.getSharedPreferences("awb_prefs", Context.MODE_PRIVATE).edit().putString("base_url", url)
        if (token != null) e.putString("token", token).putString("login_day", zi).putString("user", user)
        e.commit()
        return s
    }

    /** Runs the main looper until [cond] holds, for at most [ms]. */
    fun asteapta(ms: Long = 5000, cond: () -> Boolean): Boolean {
        val pana = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < pana) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return cond()
    }
}
