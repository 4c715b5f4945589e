/*
 * Requests a password-reset link off the UI thread and shows the server's message, or a fixed
 * fallback, as a long toast.
 */
package ro.norleza.awbscanner

import android.widget.Toast

/** Cere serverului link-ul de resetare al parolei. */
internal class ForgotPasswordTask(
    private val activity: LoginActivity,
    private val email: String
) : () -> Unit {
    override fun invoke() {
        // A thrown exception leaves getOrNull null, which selects the fallback text.
        val result = runCatching { Api.forgotPassword(activity, email) }
        activity.runOnUiThread {
            Toast.makeText(activity,
                result.getOrNull()?.optString("message")
                    ?: "Dac\u0103 exist\u0103 un cont, \u021bi-am trimis un link de resetare.",
                Toast.LENGTH_LONG).show()
        }
    }
}
