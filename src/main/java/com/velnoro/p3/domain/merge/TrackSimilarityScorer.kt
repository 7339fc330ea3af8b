package com.velnoro.p3.domain.merge

import com.velnoro.p3.domain.core.Track2
import kotlin.math.abs

/**
 * What two tracks are compared by: the title without its version ("Remix", "Live", "Edit" in
 * brackets or after a dash), the version words, the artists and the length.
 */
data class TrackFingerprint(
    val title: String,
    val version: Set<String>,
    val artists: Set<String>,
    val durationSeconds: Int?,
)

object TrackFingerprints {
    private val VERSION_WORDS = setOf("remix", "mix", "edit", "live", "remaster", "remastered", "instrumental", "acoustic", "version", "dub", "extended", "radio")
    private val BRACKETS = Regex("[(\\[]([^)\\]]*)[)\\]]")

    fun fingerprintOf(track: Track2): TrackFingerprint =
        fingerprintOf(track.info.title, track.info.artists.map { it.name }, track.info.durationSeconds)

    fun fingerprintOf(title: String, artists: List<String>, durationSeconds: Int?): TrackFingerprint {
        val lower = title.lowercase()
        val extras = BRACKETS.findAll(lower).map { it.groupValues[1] } + lower.substringAfter(" - ", "")
        val version = extras.flatMap { words(it) }.filter { it in VERSION_WORDS }.toSet()
        val core = lower.replace(BRACKETS, " ").substringBefore(" - ")
        return TrackFingerprint(
            title = words(core).joinToString(" "),
            version = version,
            artists = artists.flatMap { it.lowercase().split(Regex("\\s*(,|&| feat\\.? | ft\\.? | x )\\s*")) }
                .map { words(it).joinToString(" ") }.filter { it.isNotEmpty() }.toSet(),
            durationSeconds = durationSeconds?.takeIf { it > 0 },
        )
    }

    private fun words(text: String): List<String> = text.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
}

/** How alike two tracks are, from 0 (nothing alike) to 1 (the same title, artists and length). */
class TrackSimilarity(private val value: Double) {
    fun similarity(): Double = value
}

object TrackSimilarityScorer {
    /**
     * The title weighs half, the artists three tenths and the length a fifth; what one of the
     * tracks lacks (no artists, no length) is left out and the rest weigh in its place. Another
     * version of the same title (a remix of the original) keeps only 70% of the score.
     */
    fun score(a: TrackFingerprint, b: TrackFingerprint): TrackSimilarity {
        if (a.title.isEmpty() || b.title.isEmpty()) return TrackSimilarity(0.0)
        var total = 0.5 * SimilarityScorer.nameScore(a.title, b.title) / 100.0
        var weight = 0.5
        if (a.artists.isNotEmpty() && b.artists.isNotEmpty()) {
            total += 0.3 * a.artists.count { it in b.artists } / maxOf(a.artists.size, b.artists.size)
            weight += 0.3
        }
        if (a.durationSeconds != null && b.durationSeconds != null) {
            // Up to 2 seconds apart counts as the same length; 32 seconds or more as nothing alike.
            val apart = abs(a.durationSeconds - b.durationSeconds)
            total += 0.2 * (1.0 - (apart - 2).coerceIn(0, 30) / 30.0)
            weight += 0.2
        }
        val score = total / weight
        return TrackSimilarity(if (a.version == b.version) score else score * 0.7)
    }
}
