package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import com.velnoro.app.ui.shell.library.LibraryTrackArtwork
import com.velnoro.dedupe.ui.screens.settings.MergeSuggestionTrackInfo
import com.velnoro.dedupe.ui.screens.settings.MergeSuggestionUiModel
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import kotlin.math.abs
import kotlin.math.roundToInt
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.track_artwork_placeholder
import org.jetbrains.compose.resources.painterResource

/**
 * A duplicate pair's analysis: its two tracks side by side, and what of them matches, nearly
 * matches (a length within [CLOSE_SECONDS] seconds, a tempo within one beat), differs or is
 * missing on either side.
 */
internal fun buildComparison(item: MergeSuggestionUiModel): ResolveDuplicatesAnalysisCardData {
    val a = item.trackA
    val b = item.trackB
    val groups = buildEvidence(item)
    return ResolveDuplicatesAnalysisCardData(
        title = a.title,
        artist = a.artists,
        confidencePercent = item.scorePercent,
        confidenceAppearance = groupForScore(item.scorePercent).toAppearance(),
        first = a.toComparisonRow(),
        second = b.toComparisonRow(),
        matches = { groups.matches.forEach { AnalysisCardMatchingDescription(it.text, it.icon, it.appearance) } },
        closeMatches = { groups.closeMatches.forEach { AnalysisCardMatchingDescription(it.text, it.icon, it.appearance) } },
        differencesOrUnavailable = {
            groups.differencesOrUnavailable.forEach { AnalysisCardMatchingDescription(it.text, it.icon, it.appearance) }
        },
        matchesVisible = groups.matches.isNotEmpty(),
        closeMatchesVisible = groups.closeMatches.isNotEmpty(),
        differencesOrUnavailableVisible = groups.differencesOrUnavailable.isNotEmpty(),
    )
}

/** The evidence of a pair: what matches, nearly matches, and differs or is missing. */
internal fun buildEvidence(pair: MergeSuggestionUiModel): ResolveDuplicatesEvidenceGroups {
    val a = pair.trackA
    val b = pair.trackB
    val rows = listOf(
        textEvidence("title", a.title, b.title),
        textEvidence("artist", a.artists, b.artists),
        durationEvidence(a.durationSeconds, b.durationSeconds),
        albumEvidence(a.albumNames, b.albumNames),
        textEvidence("release date", a.releaseDateDisplay, b.releaseDateDisplay),
        bpmEvidence(a.bpm, b.bpm),
        textEvidence("key", a.key, b.key),
    )
    return ResolveDuplicatesEvidenceGroups(
        matches = rows.filter { it.appearance == AnalysisCardMatchingDescriptionAppearance.Match },
        closeMatches = rows.filter { it.appearance == AnalysisCardMatchingDescriptionAppearance.CloseMatch },
        differencesOrUnavailable = rows.filter {
            it.appearance == AnalysisCardMatchingDescriptionAppearance.Differ ||
                it.appearance == AnalysisCardMatchingDescriptionAppearance.Missing
        },
    )
}

internal fun ResolveDuplicatesConfidenceGroup.toAppearance(): ResolveDuplicatesConfidenceAppearance = when (this) {
    ResolveDuplicatesConfidenceGroup.High -> ResolveDuplicatesConfidenceAppearance.High
    ResolveDuplicatesConfidenceGroup.Medium -> ResolveDuplicatesConfidenceAppearance.Medium
    ResolveDuplicatesConfidenceGroup.Low -> ResolveDuplicatesConfidenceAppearance.Low
}

/** A tempo as whole beats per minute; none without one. */
internal fun formatBpm(bpm: Float?): String? = bpm?.roundToInt()?.toString()

private const val CLOSE_SECONDS = 3

private fun evidence(text: String, appearance: AnalysisCardMatchingDescriptionAppearance) =
    ResolveDuplicatesEvidenceRow(
        text = text,
        icon = when (appearance) {
            AnalysisCardMatchingDescriptionAppearance.Match -> AppIcons.check()
            AnalysisCardMatchingDescriptionAppearance.CloseMatch -> AppIcons.warningCircle()
            AnalysisCardMatchingDescriptionAppearance.Differ -> AppIcons.close()
            AnalysisCardMatchingDescriptionAppearance.Missing -> AppIcons.question()
        },
        appearance = appearance,
    )

private fun missing(field: String) =
    evidence("No $field on one side", AnalysisCardMatchingDescriptionAppearance.Missing)

private fun textEvidence(field: String, a: String?, b: String?): ResolveDuplicatesEvidenceRow = when {
    a.isNullOrBlank() || b.isNullOrBlank() -> missing(field)
    a.trim().equals(b.trim(), ignoreCase = true) -> evidence("Same $field", AnalysisCardMatchingDescriptionAppearance.Match)
    else -> evidence("Different ${field}s", AnalysisCardMatchingDescriptionAppearance.Differ)
}

private fun durationEvidence(a: Int?, b: Int?): ResolveDuplicatesEvidenceRow {
    if (a == null || b == null) return missing("length")
    val apart = abs(a - b)
    return when {
        apart == 0 -> evidence("Same length", AnalysisCardMatchingDescriptionAppearance.Match)
        apart <= CLOSE_SECONDS -> evidence("Lengths $apart s apart", AnalysisCardMatchingDescriptionAppearance.CloseMatch)
        else -> evidence("Lengths $apart s apart", AnalysisCardMatchingDescriptionAppearance.Differ)
    }
}

private fun albumEvidence(a: List<String>, b: List<String>): ResolveDuplicatesEvidenceRow = when {
    a.isEmpty() || b.isEmpty() -> missing("album")
    a.any { name -> b.any { it.equals(name, ignoreCase = true) } } ->
        evidence("Same album", AnalysisCardMatchingDescriptionAppearance.Match)
    else -> evidence("Different albums", AnalysisCardMatchingDescriptionAppearance.Differ)
}

private fun bpmEvidence(a: Float?, b: Float?): ResolveDuplicatesEvidenceRow {
    if (a == null || b == null) return missing("BPM")
    val apart = abs(a - b)
    return when {
        apart < 0.5f -> evidence("Same BPM", AnalysisCardMatchingDescriptionAppearance.Match)
        apart <= 1f -> evidence("BPM within one beat", AnalysisCardMatchingDescriptionAppearance.CloseMatch)
        else -> evidence("Different BPM", AnalysisCardMatchingDescriptionAppearance.Differ)
    }
}

private fun MergeSuggestionTrackInfo.toComparisonRow() = ComparisonRow(
    title = title,
    artist = artists,
    duration = durationDisplay ?: "\u2013",
    album = albumNames.joinToString(", ").ifEmpty { "\u2013" },
    releaseDate = releaseDateDisplay ?: "\u2013",
    bpm = formatBpm(bpm) ?: "\u2013",
    key = key ?: "\u2013",
    artwork = { comparisonArtwork(coverImage) },
    sources = sourceKinds,
)

/** A track's cover filling its place, or the placeholder without one. */
@Composable
internal fun comparisonArtwork(coverImage: ImageItem?) {
    if (coverImage == null) {
        Image(painterResource(Res.drawable.track_artwork_placeholder), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    } else {
        LibraryTrackArtwork(item = coverImage, modifier = Modifier.fillMaxSize(), decodeSize = 160)
    }
}
