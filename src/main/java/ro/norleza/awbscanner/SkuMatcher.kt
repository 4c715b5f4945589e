/*
 * Matches JSON objects whose sku equals the given one. optString means a missing field never
 * throws.
 */
package ro.norleza.awbscanner

private class SkuMatcher(private val sku: String) : kotlin.Function1<org.json.JSONObject, Boolean> {
    override fun invoke(r: org.json.JSONObject) = r.optString("sku") == sku
}
