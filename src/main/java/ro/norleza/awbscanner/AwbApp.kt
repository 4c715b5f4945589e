/*
 * Runs once per process before any activity. Pal.app is set first because other code reads it, for
 * example Config.APP_KEY. The saved night mode is applied before any screen inflates.
 */
package ro.norleza.awbscanner

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate

/** Pornirea aplicației: contextul pentru Pal, modul de noapte ales și sunetele. */
class AwbApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Pal.app = this
        AppCompatDelegate.setDefaultNightMode(Prefs.nightMode(this))
        Sunete.porneste(this)
        Biblioteca.incalzeste(this)
    }
}
