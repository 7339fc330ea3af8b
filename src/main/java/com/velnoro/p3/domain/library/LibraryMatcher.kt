package com.velnoro.p3.domain.library

import java.text.Normalizer
import java.util.Locale

/** Whether a track found elsewhere is one the library already has. */
object LibraryMatcher {
    /**
     * The titles are the same once case, accents, punctuation and a trailing "(...)" or "- ..."
     * note (such as "Remastered") are set aside, and the artists share a name; with no artists
     * given, the title decides.
     */
    fun matches(rawTitle: String, rawArtists: List<String>, cachedTitle: String, cachedArtists: List<String>): Boolean {
        if (normalizeTitle(rawTitle) != normalizeTitle(cachedTitle)) return false
        if (rawArtists.isEmpty() || cachedArtists.isEmpty()) return true
        val cached = cachedArtists.map(::normalize).toSet()
        return rawArtists.any { normalize(it) in cached }
    }

    private fun normalizeTitle(title: String): String =
        normalize(title.substringBefore(" - ").replace(Regex("""\s*[(\[].*?[)\]]"""), "")).ifEmpty { normalize(title) }

    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("""\p{M}+"""), "")
            .lowercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
}
