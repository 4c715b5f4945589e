package ro.norleza.awbscanner

// uppercase first letter of a word
internal object AratIniFirstLetter : (String) -> CharSequence {
    override fun invoke(name: String): CharSequence {
        // Throws on an empty name; uppercase can yield more than one character.
        return name.first().toString().uppercase()
    }
}
