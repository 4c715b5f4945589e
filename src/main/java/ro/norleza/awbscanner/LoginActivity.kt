/*
 * Decides on launch whether to skip to MainActivity or show the login form. A logged-in user skips
 * at once, as does a Prefs.sesiuneDeIeri session while offline or with Breaker.deschis(). An
 * online sesiuneDeIeri session is first checked with Api.sonda on a worker thread. Each network
 * call runs on a thread and applies its result through runOnUiThread.
 */
package ro.norleza.awbscanner

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread
import ro.norleza.awbscanner.databinding.ActivityLoginBinding

class LoginActivity : BazaActivity() {
    private lateinit var binding: ActivityLoginBinding

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        dismissKeyboardIfOutside(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning before setContentView means binding is never initialized on these paths.
        if (Prefs.isLoggedIn(this)) { goMain(); return }
        if (Prefs.sesiuneDeIeri(this) && (!Net.online(this) || Breaker.deschis())) {
            goMain(); return
        }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Login stays disabled while the probe runs, so no manual login starts meanwhile.
        if (Prefs.sesiuneDeIeri(this)) {
            binding.btnLogin.isEnabled = false
            binding.progress.visibility = View.VISIBLE
            kotlin.concurrent.thread {
                val sesiuneMoarta = Api.sonda(this)
                runOnUiThread {
                    // The activity may have closed while the probe ran, so touching its views is
                    // skipped.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // If sonda returns false, the session is kept and MainActivity opens. If it
                    // returns true, the user is logged out and the form is re-enabled.
                    if (!sesiuneMoarta) { goMain() }
                    else {
                        Prefs.logout(this)
                        binding.progress.visibility = View.GONE
                        binding.btnLogin.isEnabled = true
                    }
                }
            }
        }

        Updater.check(this, true)
        Prefs.curataParoleVechi(this)
        binding.remember.isChecked = Prefs.rememberCreds(this)
        binding.user.setText(Prefs.user(this))

        binding.remember.setOnCheckedChangeListener { _, checked ->
            Prefs.setRememberCreds(this, checked)
            if (!checked) binding.pass.setText("")
        }
        binding.btnLogin.setOnClickListener {
            doLogin(binding.user.text.toString().trim(), binding.pass.text.toString(), auto = false)
        }
        binding.btnSignup.setOnClickListener {
            startActivity(Intent(this, SignupActivity::class.java))
        }
        binding.btnForgot.setOnClickListener { forgotPassword() }
    }

    /**
     * When auto is true, the blank-field message is suppressed. The only call here passes false.
     */
    private fun doLogin(user: String, pass: String, auto: Boolean) {
        if (user.isBlank() || pass.isBlank()) {
            if (!auto) binding.error.text = "Completeaza utilizator si parola"
            return
        }
        binding.error.text = ""
        // The button stays disabled until the result arrives, which prevents duplicate login
        // requests.
        binding.btnLogin.isEnabled = false
        binding.progress.visibility = View.VISIBLE
        thread {
            // A missing saved base URL falls back to Prefs.DEFAULT_URL, and any exception becomes
            // the failure branch.
            val result = runCatching { Api.login(this, Prefs.baseUrl(this) ?: Prefs.DEFAULT_URL, user, pass) }
            runOnUiThread {
                binding.progress.visibility = View.GONE
                binding.btnLogin.isEnabled = true
                // On success, only the username is saved, and only if remember is ticked. Failures
                // show the exception message or a fixed text.
                result.fold(
                    onSuccess = {
                        if (binding.remember.isChecked) Prefs.saveCreds(this, user)
                        goMain()
                    },
                    onFailure = { binding.error.text = it.message ?: "Eroare la login" }
                )
            }
        }
    }

    private fun forgotPassword() {
        val input = EditText(this).apply {
            hint = "Emailul contului"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setText(binding.user.text.toString().trim())
        }
        // 20 dp is converted to pixels, e.g. 40 px at density 2.0. The top padding is half of
        // that.
        val pad = (20 * resources.displayMetrics.density).toInt()
        AlertDialog.Builder(this)
            .setTitle("Resetare parol\u0103")
            .setMessage("\u00ce\u021bi trimitem pe email un link ca s\u0103-\u021bi setezi o parol\u0103 nou\u0103.")
            .setView(LinearLayout(this).apply { setPadding(pad, pad / 2, pad, 0); addView(input) })
            .setPositiveButton("Trimite link") { _, _ ->
                val em = input.text.toString().trim()
                if (em.isBlank()) { Toast.makeText(this, "Scrie emailul", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                // ForgotPasswordTask is the thread's body, and it posts its own toast back to the
                // UI thread.
                thread(block = ForgotPasswordTask(this, em))
            }
            .setNegativeButton("Renun\u021b\u0103", null)
            .show()
    }

    private fun goMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes login from the back stack, so Back from MainActivity does not return
        // here.
        finish()
    }
}
