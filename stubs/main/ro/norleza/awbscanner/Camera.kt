// Stand-in for the camera and its barcode decoder (the camera is a device; CameraX and a decoder
// are not served here): a run or a test "shows" a code with Camera.arata(cod), and the scan screen
// whose preview is started receives it as if decoded from the image.
package ro.norleza.awbscanner

import android.os.Handler
import android.os.Looper
import androidx.camera.view.PreviewView

object Camera {
    private var laCod: ((String) -> Unit)? = null

    /** Lanterna aprinsă. */
    var lanterna = false
        private set

    /** Pornește previzualizarea în [preview]; fiecare cod citit ajunge la [laCod]. */
    fun porneste(preview: PreviewView, laCod: (String) -> Unit) { this.laCod = laCod }

    fun opreste() { laCod = null; lanterna = false }

    /** Aprinde/stinge lanterna; false dacă nu se poate. */
    fun lanterna(aprinsa: Boolean): Boolean { lanterna = aprinsa && laCod != null; return lanterna == aprinsa }

    /** Codul arătat camerei: ajunge pe firul principal la ecranul cu camera pornită. */
    fun arata(cod: String) { Handler(Looper.getMainLooper()).post { laCod?.invoke(cod) } }
}
