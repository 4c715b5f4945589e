/*
 * Checks a server for a newer build of this app, downloads the APK and hands it to the system
 * installer. A check runs a JSON request on a background thread, then returns to the UI thread to
 * offer the update as a banner or a dialog. Accepting it starts download, which streams to a
 * temporary file, checks the package's version and then calls install. If the install permission
 * is missing, the file is kept in pendingFile and resumeIfPending retries once the user returns
 * from Settings.
 */
package ro.norleza.awbscanner

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// Auto-update: verifică serverul, descarcă APK-ul, cere instalarea.
// Serverul servește /api/download/app-latest (JSON cu versionCode, versionName, url) și
// /api/download/awb-scanner.apk.
object Updater {

    /**
     * Used only for the small version-check request, so its timeouts are short.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * callTimeout of 0 removes the limit on the whole call, so a large APK on a slow link fails
     * only when a single read stalls past 120 seconds.
     */
    private val dlClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    // Verificare throttled: cel mult o dată la 4 minute
    private var lastCheck: Long = 0
    /**
     * 4 × 60 × 1000 = 240000 ms.
     */
    private const val MIN_INTERVAL_MS = 4 * 60 * 1000L

    // APK-ul deja descărcat, așteptând permisiunea de instalare (după ce e acordată
    // în Setări, instalarea pornește de la sine)
    private var pendingFile: File? = null

    /** Verificare periodică, cel mult o dată la MIN_INTERVAL_MS. */
    fun checkPeriodic(activity: Activity) {
        val now = System.currentTimeMillis()
        // lastCheck starts at 0, so the first call always passes; a second call three minutes
        // later returns here without a request.
        if (now - lastCheck < MIN_INTERVAL_MS) return
        lastCheck = now
        check(activity, silent = true)
    }

    /** Verificare; silent=true = tace dacă e la zi sau dacă serverul e indisponibil. */
    fun check(activity: Activity, silent: Boolean = true) {
        // With no base URL, a silent check ends quietly and only a manual check explains why.
        val base = Prefs.baseUrl(activity) ?: run {
            if (!silent) androidx.appcompat.app.AlertDialog.Builder(activity)
                .setMessage("Nu știu de unde să verific — aplicația n-are serverul configurat.")
                .setPositiveButton("OK", null).show()
            return
        }
        // The network call must stay off the main thread, and every dialog is posted back through
        // runOnUiThread.
        thread {
            // runCatching turns network and JSON errors into a failed result; a non-2xx reply
            // yields null, and a missing body parses as an empty object.
            val result = runCatching {
                client.newCall(Request.Builder()
                    .url("$base/api/download/app-latest")
                    // A user name with diacritics goes as UTF-8; header() takes ASCII only.
                    .headers(okhttp3.Headers.Builder().addUnsafeNonAscii("X-App-User", Prefs.user(activity)).build())
                    .header("X-App-Version", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                    .get().build())
                    .execute().use { r ->
                        if (r.isSuccessful) JSONObject(r.body?.string() ?: "{}") else null
                    }
            }
            val info = result.getOrNull()

            // Null covers both an exception and a non-2xx reply; only the exception carries a
            // message for the dialog.
            if (info == null) {
                if (!silent) {
                    activity.runOnUiThread {
                        val msg = result.exceptionOrNull()?.message ?: "serverul n-a răspuns"
                        androidx.appcompat.app.AlertDialog.Builder(activity)
                            .setMessage("N-am putut verifica: $msg\n\nÎncearcă din nou peste un minut.")
                            .setPositiveButton("OK", null).show()
                    }
                }
                return@thread
            }
            // A missing versionCode reads as 0, which is treated as not newer, so nothing is
            // offered.
            val remote = info.optInt("versionCode", 0)
            // A missing or blank url falls back to the fixed APK path on the same server.
            val url = info.optString("url").ifBlank { "$base/api/download/awb-scanner.apk" }
            val name = info.optString("versionName", "")

            // Whether anything is shown depends on remote, silent and the activity type.
            activity.runOnUiThread {
                if (remote > BuildConfig.VERSION_CODE) {
                    // Din verificarea automată: banner cu buton în loc de dialog modal.
                    if (silent && activity is MainActivity) {
                        activity.showUpdateBanner(name) { download(activity, url, remote) }
                    } else {
                        androidx.appcompat.app.AlertDialog.Builder(activity)
                            .setTitle("Versiune nouă disponibilă")
                            .setMessage("v$name. Actualizezi acum?")
                            .setPositiveButton("Actualizează") { _, _ -> download(activity, url, remote) }
                            .setNegativeButton("Mai târziu", null).show()
                    }
                } else if (!silent) {
                    androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setMessage("Ești pe ultima versiune (v7.0.13).")
                        .setPositiveButton("OK", null).show()
                }
            }
        }
    }

    /** Dacă un APK e gata și am primit permisiunea, instalăm de la sine. */
    fun resumeIfPending(activity: Activity) {
        // Runs when the app comes back to the foreground; a file that has vanished from the cache
        // clears the pending state instead of failing.
        val f = pendingFile ?: return
        if (!f.exists()) { pendingFile = null; return }
        // Below API 26 there is no per-app permission to wait for, so installation goes ahead at
        // once.
        if (Build.VERSION.SDK_INT < 26 || activity.packageManager.canRequestPackageInstalls()) {
            install(activity, f)
        }
    }

    private fun download(activity: Activity, url: String, versionCode: Int) {
        // The name carries the versionCode, so files for different versions never overwrite each
        // other.
        val file = File(activity.cacheDir, "awb-scanner-$versionCode.apk")

        // Dacă un APK din această versiune e deja descărcat și are versionCode-ul
        // cerut, instalăm direct fără download.
        if (file.exists() && file.length() > 5_000_000) {
            if (versiune(activity, file) == versionCode) {
                install(activity, file); return
            }
            file.delete() // didn't validate → treat as partial/corrupt
        }

        // Bytes go to the .part file and are renamed to the final name only after the stream ends.
        val part = File(activity.cacheDir, "awb-scanner-$versionCode.part")
        // Not cancelable, so the user can't leave it while the thread runs; every outcome
        // dismisses it.
        val progress = androidx.appcompat.app.AlertDialog.Builder(activity)
            .setMessage("Se descarcă… 0%")
            .setCancelable(false)
            .show()
        thread {
            val ok = runCatching {
                dlClient.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                    val body = (if (resp.isSuccessful) resp.body else null) ?: return@runCatching false
                    // contentLength is -1 when the server sends no length, and then no percentages
                    // are shown.
                    val total = body.contentLength()
                    body.byteStream().use { input ->
                        FileOutputStream(part).use { out ->
                            val buf = ByteArray(65536)
                            var read = 0L
                            var last = -1
                            while (true) {
                                val n = input.read(buf); if (n == -1) break
                                out.write(buf, 0, n); read += n
                                if (total > 0) {
                                    // For example, 3,000,000 of 12,000,000 bytes gives 25; a UI
                                    // update is posted only when this whole percent changes, so
                                    // there are about a hundred updates at most.
                                    val p = (read * 100 / total).toInt()
                                    if (p != last) {
                                        last = p
                                        activity.runOnUiThread { progress.setMessage("Se descarcă… $p%") }
                                    }
                                }
                            }
                        }
                    }
                    // Removes any older copy under the final name before the rename.
                    file.delete(); part.renameTo(file)
                    true
                }
            }.getOrDefault(false)

            // APK-ul descărcat trebuie să aibă exact versionCode-ul cerut; altfel e șters.
            val downloadedVer = if (ok) versiune(activity, file) else 0
            if (ok && downloadedVer != versionCode) { file.delete() }

            activity.runOnUiThread {
                progress.dismiss()
                // Only a verified file is installed; otherwise the message tells a wrong version
                // apart from a failed transfer.
                if (ok && downloadedVer == versionCode) install(activity, file)
                else if (ok) androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setMessage("Serverul încă pregătește versiunea nouă. Încearcă din nou peste 2 minute.")
                    .setPositiveButton("OK", null).show()
                else androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setMessage("Descărcare eșuată.").setPositiveButton("OK", null).show()
            }
        }
    }

    /** versionCode al fișierului fără să-l instalăm (0 dacă ilizibil sau dacă e alt pachet). */
    private fun versiune(activity: Activity, file: File): Int = runCatching {
        val pm = activity.packageManager
        // An unreadable archive returns null here and any exception is caught, so both give 0.
        val pi = pm.getPackageArchiveInfo(file.absolutePath, 0) ?: return@runCatching 0
        if (pi.packageName != activity.packageName) return@runCatching 0
        // On API 28+ the long code is cut to an Int to compare with BuildConfig.VERSION_CODE.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    }.getOrDefault(0)

    private fun install(activity: Activity, file: File) {
        // On API 26+ without the permission, the file is kept and the user is sent to this app's
        // settings page; resumeIfPending finishes the install on return.
        if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
            pendingFile = file
            androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle("Un singur pas")
                .setMessage("Permite instalarea aplicațiilor necunoscute, apoi revino — se instalează singur.")
                .setPositiveButton("Permite") { _, _ ->
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")))
                }
                .setNegativeButton("Anulează", null)
                .show()
            return
        }
        pendingFile = null
        // The authority must match a FileProvider declared for this package whose paths cover
        // cacheDir, or getUriForFile throws.
        val uri = androidx.core.content.FileProvider.getUriForFile(
            activity, activity.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Read permission lets the installer open the content URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        activity.startActivity(intent)
    }
}
