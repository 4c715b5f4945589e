/*
 * Returns the stored session token, or throws Api.ApiException with code 401 when none exists, so
 * callers fail like an unauthorised request.
 */
package ro.norleza.awbscanner

import android.content.Context

/** Tokenul sesiunii pentru apelurile cu X-App-Key: același pe care îl ține Prefs. */
object BackendAuth {
    fun token(ctx: Context): String =
        Prefs.token(ctx) ?: throw Api.ApiException(401, "Nu esti logat")
}
