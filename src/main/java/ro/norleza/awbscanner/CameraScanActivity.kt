package ro.norleza.awbscanner

import android.content.Intent
import android.os.Bundle
import ro.norleza.awbscanner.databinding.ActivityCameraBinding

/** Scanare cu camera: primul cod citit se întoarce apelantului ca extra `code`. */
class CameraScanActivity : BazaActivity() {

    private lateinit var b: ActivityCameraBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Doar codul cutiei de parfum: apelantul îl verifică, aici se spune ce să încadreze.
        if (intent.getBooleanExtra("doar_parfum", false)) b.hint.text = "Încadrează eticheta CUT- a cutiei"
        b.btnClose.setOnClickListener { setResult(RESULT_CANCELED); finish() }
        b.btnTorch.setOnClickListener {
            if (!Camera.lanterna(!Camera.lanterna)) Feedback.warn(this)
            b.btnTorch.alpha = if (Camera.lanterna) 1f else 0.6f
        }
    }

    override fun onResume() {
        super.onResume()
        Camera.porneste(b.preview) { citit(it) }
    }

    override fun onPause() {
        super.onPause()
        Camera.opreste()
    }

    private fun citit(raw: String) {
        val cod = raw.trim()
        if (cod.isEmpty() || isFinishing) return
        Feedback.ok(this)
        setResult(RESULT_OK, Intent().putExtra("code", cod))
        finish()
    }
}
