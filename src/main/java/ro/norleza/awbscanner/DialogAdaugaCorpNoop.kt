/*
 * An action that does nothing, for callers that require a callback.
 */
package ro.norleza.awbscanner

object DialogAdaugaCorpNoop : () -> Unit {
    override fun invoke() {}
}
