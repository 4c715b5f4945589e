package ro.norleza.awbscanner

import org.json.JSONObject

    object Plata {
        /** Eticheta de plată; null când produsul nu are câmpul "gratis" */
        fun text(it: JSONObject): String? {
            val gratis = gratis(it) ?: return null
            // Example: qty 5, gratis 2 gives "3 PLĂTITE · 2 GRATIS". gratis 0 gives "PLĂTIT". qty
            // 2, gratis 2 gives "GRATIS".
            val platite = it.optInt("qty") - gratis
            return if (gratis <= 0) "PLĂTIT"
                    else if (platite <= 0) "GRATIS"
                    else "$platite PLĂTIT${if (platite == 1) "" else "E"} · $gratis GRATIS"
        }

        /** Culoarea etichetei: chihlimbar când există bucăți gratuite, altfel verde */
        fun culoare(it: JSONObject) =
            Pal.c(
                if ((gratis(it) ?: 0) > 0) R.color.softAmberText else R.color.greenText
            )

        /**
         * A missing or JSON-null field gives null. A non-numeric value gives 0 through optInt.
         */
        private fun gratis(it: JSONObject): Int? =
            if (it.has("gratis") && !it.isNull("gratis")) it.optInt("gratis") else null
    }
