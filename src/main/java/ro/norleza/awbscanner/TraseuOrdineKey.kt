package ro.norleza.awbscanner

import org.json.JSONObject

// apoi ordinea din traseu; fara traseu sau fara ordine — la final
internal object TraseuOrdineKey : (JSONObject) -> Comparable<*> {
    /**
     * Int.MAX_VALUE puts entries without traseu or ordine after all numbered stops.
     */
    override fun invoke(it: JSONObject): Comparable<Int> =
        it.optJSONObject("traseu")?.optInt("ordine", Int.MAX_VALUE) ?: Int.MAX_VALUE
}
