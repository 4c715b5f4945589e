/*
 * Result step for a move-all: on success it plays feedback, toasts source, target and box count,
 * preferring the server's values, then reloads.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

internal class MutaTotRezultat(
    private val actiuni: ParfumActiuni,
    private val dinNume: String,
    private val inNume: String,
    private val cutii: Int
) : (JSONObject?, Api.ApiException?) -> Unit {
    override fun invoke(data: JSONObject?, err: Api.ApiException?) {
        if (data == null) { actiuni.esecScriere(err); return }
        if (data.optBoolean("test_mode")) { actiuni.reincarca(); return }
        Feedback.ok(actiuni.a, "shelf-put")
        // Uses the name inside the reply's "din" object, or dinNume when that object is absent or
        // txt returns null.
        val din = data.optJSONObject("din")?.let { o -> o.txt("nume") } ?: dinNume
        val into = data.optJSONObject("in")?.let { o -> o.txt("nume") } ?: inNume
        // Falls back to cutii, so a reply without "mutate" and cutii 4 shows "Cutii: 4".
        actiuni.toast("Mutate: " + din + " → " + into + " · Cutii: "
            + data.optInt("mutate", cutii))
        actiuni.reincarca()
    }
}
