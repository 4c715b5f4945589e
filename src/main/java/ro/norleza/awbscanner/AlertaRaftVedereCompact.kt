/*
 * Saves v as the "compact" flag in the private "alerta_raft_ui" preferences, then redraws from
 * ultima. Any exception while saving is swallowed by runCatching, so the redraw still runs.
 */
package ro.norleza.awbscanner

internal class AlertaRaftVedereCompact(
    private val activity: AlertaRaftActivity,
    private val v: Boolean,
) : () -> Unit {
    override fun invoke() {
        runCatching {
            activity.getSharedPreferences("alerta_raft_ui", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("compact", v).apply()
        }
        activity.ultima?.let { activity.deseneaza(it) }
    }
}
