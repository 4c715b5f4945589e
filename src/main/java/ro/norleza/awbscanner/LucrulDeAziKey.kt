/*
 * Maps a board to its title, used as a text key.
 */
package ro.norleza.awbscanner

internal object LucrulDeAziKey : (MainActivity.Placa) -> CharSequence {
    override fun invoke(placa: MainActivity.Placa): CharSequence = placa.titlu
}
