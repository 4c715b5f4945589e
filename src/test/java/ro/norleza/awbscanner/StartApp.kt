/*
 * Opens the login screen, waits for startup work to settle, then writes the visible non-blank
 * texts to a text file (the hint stands for an empty text) together with a PNG render of the whole
 * window. The text file is also printed.
 */
package ro.norleza.awbscanner

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the launcher activity under Robolectric, against the stand-in
 * server (routes from -Drute=FILE), base_url pointed at it; what the first screen shows goes to
 * app/target/start/ (screen.txt and screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test fun porneste() {
        val s = TestApp.server(token = null)
        // Routes are loaded only when the rute property is set and not blank.
        System.getProperty("rute")?.takeIf { it.isNotBlank() }?.let { s.incarca(File(it)) }
        val lansator = TestApp.ctx.packageManager.getLaunchIntentForPackage(TestApp.ctx.packageName)
            ?: Intent(Intent.ACTION_MAIN).setClassName(TestApp.ctx, LoginActivity::class.java.name)
        // LoginActivity is always the one built; the launcher intent is only passed to it.
        val a = Robolectric.buildActivity(LoginActivity::class.java, lansator).setup().get()
        // The condition is never true, so this is a fixed pause of up to 1500 ms.
        TestApp.asteapta(1500) { false }
        val v = a.window.decorView
        val dir = File("app/target/start").apply { mkdirs() }
        File(dir, "screen.txt").writeText(
            "${a.javaClass.simpleName} · base_url=${Prefs.baseUrl(a)}\n" +
                TestApp.texte(v).filter { it.isShown && it.text.isNotBlank() }
                    .joinToString("\n") { "${it.javaClass.simpleName}: ${it.text.ifEmpty { it.hint ?: "" }}" } + "\n")
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File(dir, "screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(File(dir, "screen.txt").readText())
        s.opreste()
    }
}
