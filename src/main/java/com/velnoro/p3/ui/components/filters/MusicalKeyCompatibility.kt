package com.velnoro.p3.ui.components.filters

/**
 * The keys a track mixes with harmonically, on the Camelot wheel: the same key, its relative
 * major or minor, and the keys a fifth above and below (one step either way on the wheel).
 */
object MusicalKeyCompatibility {
    private val pitchClasses = mapOf("C" to 0, "D" to 2, "E" to 4, "F" to 5, "G" to 7, "A" to 9, "B" to 11)

    /** The compatible keys of [key] ("Am", "F#", "Db"), each in every spelling of [MusicalKeys]; empty for a key it can't read. */
    fun compatibleKeys(key: String): List<String> {
        val (pitch, minor) = parse(key.trim()) ?: return emptyList()
        val number = wheelNumber(pitch, minor)
        val wanted = setOf(
            number to minor,
            (number % 12 + 1) to minor,
            ((number + 10) % 12 + 1) to minor,
            number to !minor,
        )
        return MusicalKeys.keys.filter { name -> parse(name)?.let { (p, m) -> wheelNumber(p, m) to m } in wanted }
    }

    /** The key's pitch class (C = 0) and whether it is minor; null when [key] names no key. */
    private fun parse(key: String): Pair<Int, Boolean>? {
        val root = pitchClasses[key.take(1).uppercase()] ?: return null
        var rest = key.drop(1)
        val shift = when {
            rest.startsWith("#") || rest.startsWith("♯") -> 1
            rest.startsWith("b") || rest.startsWith("♭") -> -1
            else -> 0
        }
        if (shift != 0) rest = rest.drop(1)
        val minor = when (rest.lowercase()) {
            "", "maj", "major" -> false
            "m", "min", "minor" -> true
            else -> return null
        }
        return (root + shift + 12) % 12 to minor
    }

    /** The key's number on the wheel, 1 to 12: C major and A minor are 8. */
    private fun wheelNumber(pitch: Int, minor: Boolean): Int {
        val major = if (minor) (pitch + 3) % 12 else pitch
        return (7 * major + 7) % 12 + 1
    }
}
