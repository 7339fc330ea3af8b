package com.velnoro.p3.domain.inbox

/** The short names of the feed formats something is followed through. */
object FormatLabels {
    /** "Chorus", "Fediverse", "JSON Feed", "Atom", and "RSS" for any other format. */
    fun format(format: String): String = when (format) {
        "chorus" -> "Chorus"
        "fediverse" -> "Fediverse"
        "json_feed" -> "JSON Feed"
        "atom" -> "Atom"
        else -> "RSS"
    }
}
