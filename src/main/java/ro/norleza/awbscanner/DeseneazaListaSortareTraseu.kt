package ro.norleza.awbscanner

import org.json.JSONObject

// Cheie de sortare: ordinea din traseu, iar cererile fără traseu ajung la final
val DeseneazaListaSortareTraseu = { c: JSONObject -> c.optJSONObject("traseu")?.optInt("ordine", Int.MAX_VALUE) ?: Int.MAX_VALUE }
