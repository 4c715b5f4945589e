package ro.norleza.awbscanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import kotlin.concurrent.thread

/** Eticheta barcode (PDF) pentru un cod de raft, consumabil sau parfum: descarcă și deschide PDF-ul. */
object Eticheta {
    fun arata(a: Activity, cod: String, nume: String? = null,
              url: (Context) -> String = { ctx -> Api.shelfLabelUrl(ctx, cod) }, tip: String = "raft") {
        val adresa = url(a)
        Toast.makeText(a, "Se descarcă eticheta $cod…", Toast.LENGTH_SHORT).show()
        thread {
            val rez = runCatching {
                val f = File(a.cacheDir, "eticheta_${tip}_" + cod.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".pdf")
                f.writeBytes(Api.labelPdf(a, adresa))
                f
            }
            a.runOnUiThread {
                if (a.isFinishing) return@runOnUiThread
                rez.onSuccess { f ->
                    val uri = FileProvider.getUriForFile(a, a.packageName + ".fileprovider", f)
                    val vezi = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    a.startActivity(Intent.createChooser(vezi, "Etichetă $cod" + (nume?.let { " · $it" } ?: "")))
                }.onFailure { e ->
                    Toast.makeText(a, "Eticheta nu s-a descărcat: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
