package ro.norleza.awbscanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import java.io.File

/**
 * Poza (avatar) per utilizator, salvată local (256px).
 *
 * Cheia e username-ul curent — fiecare utilizator își vede propria poză.
 */
object ProfilPoza {

    private const val LATURA = 256

    private fun fisier(ctx: Context): File {
        // Username sanitizat — fără caractere care ar strica numele fișierului.
        val cheie = Prefs.user(ctx).trim().lowercase()
            .replace(Regex("[^a-z0-9._-]"), "_").ifBlank { "-" }
        return File(ctx.filesDir, "poza_$cheie.jpg")
    }

    fun are(ctx: Context): Boolean = fisier(ctx).exists()

    /** Elimină poza utilizatorului curent. */
    fun sterge(ctx: Context) { fisier(ctx).delete() }

    /** Poza ca cerc (avatar). Null dacă nu există ce s-a putut decoda. */
    fun cerc(ctx: Context): RoundedBitmapDrawable? {
        val f = fisier(ctx)
        if (!f.exists()) return null
        val bmp = BitmapFactory.decodeFile(f.absolutePath) ?: return null
        return RoundedBitmapDrawableFactory.create(ctx.resources, bmp).apply {
            isCircular = true
            setAntiAlias(true)
        }
    }

    /** Salvează o poză primită direct ca Bitmap. */
    fun dinBitmap(ctx: Context, bmp: Bitmap) = salveaza(ctx, bmp)

    /**
     * Salvează o poză dintr-un URI. Citește dimensiunea înainte de a decoda,
     * ca să decodeze direct la o rezoluție apropiată de 256.
     * Întoarce true dacă a reușit.
     */
    fun dinUri(ctx: Context, uri: Uri): Boolean = runCatching {
        val dim = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, dim) }
        var sample = 1
        // Halves the sample while the short side stays at least 256 after halving, so the decode
        // never drops below 256. Example: 4000x3000 gives sample 8 and a 375 px short side. If the
        // bounds read failed, the sizes stay non-positive and sample stays 1.
        while (minOf(dim.outWidth, dim.outHeight) / (sample * 2) >= LATURA) sample *= 2

        // Opens a fresh stream because the bounds pass consumed the first one.
        val ib = ctx.contentResolver.openInputStream(uri) ?: return false
        val bmpBrut = ib.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return false

        // A doua rundă de downscale o face salveaza(). Orientarea EXIF o aplicăm aici.
        salveaza(ctx, rotita(ctx, uri, bmpBrut))
    }.getOrDefault(false)

    /** Rotește bitmap-ul după tag-ul EXIF din URI. */
    private fun rotita(ctx: Context, uri: Uri, bmp: Bitmap): Bitmap = runCatching {
        // EXIF is read from yet another stream. Flip orientations map to 0. Any failure returns
        // the bitmap unrotated.
        val grad = ctx.contentResolver.openInputStream(uri)?.use {
            when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
        if (grad == 0f) bmp else Bitmap.createBitmap(
            bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(grad) }, true)
    }.getOrDefault(bmp)

    /** Decupează la pătrat, downscale, scrie JPEG. */
    private fun salveaza(ctx: Context, bmp: Bitmap): Boolean = runCatching {
        // Centre square crop. Example: 400x300 gives side 300, x = 50, y = 0.
        val latura = minOf(bmp.width, bmp.height)
        val x = (bmp.width - latura) / 2
        val y = (bmp.height - latura) / 2
        val decupat = Bitmap.createBitmap(bmp, x, y, latura, latura)
        // Output is always 256x256, so images smaller than that are upscaled.
        val mic = Bitmap.createScaledBitmap(decupat, LATURA, LATURA, true)
        // Overwrites the current user's file. JPEG quality is 88.
        fisier(ctx).outputStream().use { mic.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        true
    }.getOrDefault(false)
}
