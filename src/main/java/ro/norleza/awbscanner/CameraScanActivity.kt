/*
 * Shows a camera preview through Camera. The first non-empty read returns the trimmed code in the
 * "code" extra with RESULT_OK, while closing or refusing the camera permission returns
 * RESULT_CANCELED. The preview starts in onResume only when permission is granted and stops in
 * onPause, so the camera is released whenever the screen is hidden.
 */
package ro.norleza.awbscanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import ro.norleza.awbscanner.databinding.ActivityCameraBinding

/** Scanare cu camera: primul cod citit se întoarce apelantului ca extra `code`. */
class CameraScanActivity : BazaActivity() {

    private lateinit var b: ActivityCameraBinding

    /**
     * registerForActivityResult must run before the activity starts, hence a field initializer. A
     * refusal ends the screen as cancelled.
     */
    private val permisCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) porneste() else {
            Toast.makeText(this, "Fără acces la cameră nu pot scana.", Toast.LENGTH_LONG).show()
            setResult(RESULT_CANCELED); finish()
        }
    }

    private fun permis() = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Each read from the preview goes through citit.
     */
    private fun porneste() = Camera.porneste(b.preview) { citit(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Doar codul cutiei de parfum: apelantul îl verifică, aici se spune ce să încadreze.
        if (intent.getBooleanExtra("doar_parfum", false)) b.hint.text = "Încadrează eticheta CUT- a cutiei"
        b.btnClose.setOnClickListener { setResult(RESULT_CANCELED); finish() }
        b.btnTorch.setOnClickListener {
            // Requests the opposite of the current torch state. A false result gives a warning,
            // and the alpha then reflects whatever state is actually in effect.
            if (!Camera.lanterna(!Camera.lanterna)) Feedback.warn(this)
            b.btnTorch.alpha = if (Camera.lanterna) 1f else 0.6f
        }
        // Previzualizarea pornește doar cu permisiunea dată; fără ea se cere întâi.
        if (!permis()) permisCamera.launch(Manifest.permission.CAMERA)
    }

    override fun onResume() {
        super.onResume()
        if (permis()) porneste()
    }

    override fun onPause() {
        super.onPause()
        Camera.opreste()
    }

    private fun citit(raw: String) {
        val cod = raw.trim()
        // Blank reads are ignored. isFinishing stops a second read from overwriting the result
        // after the first already ended the screen.
        if (cod.isEmpty() || isFinishing) return
        Feedback.ok(this)
        // The trimmed code is returned, so callers never see surrounding whitespace.
        setResult(RESULT_OK, Intent().putExtra("code", cod))
        finish()
    }
}
