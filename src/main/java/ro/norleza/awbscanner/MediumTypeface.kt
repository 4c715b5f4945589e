package ro.norleza.awbscanner

import android.graphics.Typeface

internal object MediumTypeface : () -> Typeface {
    /**
     * Each call asks the platform for the sans-serif-medium family, normal style.
     */
    override fun invoke(): Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
}
