package ro.norleza.awbscanner

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter

// Culorile siglelor pentru magazine.
private val SIGLE = intArrayOf(
    R.color.fe_magazin_sigla_1, R.color.fe_magazin_sigla_2, R.color.fe_magazin_sigla_3,
    R.color.fe_magazin_sigla_4, R.color.fe_magazin_sigla_5, R.color.fe_magazin_sigla_6,
    R.color.fe_magazin_sigla_7, R.color.fe_magazin_sigla_8, R.color.fe_magazin_sigla_9)
// Filtru alb-negru (saturatie 0).
private val FARA_CULOARE = ColorMatrixColorFilter(
    ColorMatrix().apply { setSaturation(0f) })
