package com.velnoro.ui.shell.inspector

import com.velnoro.p3.domain.merge.MergeRepository
import com.velnoro.music.ui.designsystem.icons.SourceKind
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Only exactly 1 is singular, so 0 reads "0 duplicates".
 */
internal fun formatDuplicateCount(count: Int): String =
    if (count == 1) "1 duplicate" else "$count duplicates"

/**
 * The source type names that belong to a SourceKind; empty for kinds that have none.
 */
internal fun sourceKindNames(sourceKind: SourceKind): List<String> = when (sourceKind) {
    SourceKind.Spotify -> listOf("Spotify")
    SourceKind.SpotifyCsv -> listOf("SpotifyCsv")
    // One Rekordbox kind covers all of its import variants, so their counts add up together.
    SourceKind.Rekordbox -> listOf(
        "Rekordbox", "RekordboxFile", "RekordboxSoundcloud",
        "RekordboxTidal", "RekordboxBeatport", "RekordboxBeatsource",
    )
    SourceKind.Soundcloud -> listOf("Soundcloud")
    SourceKind.Tidal -> listOf("Tidal")
    SourceKind.YouTube -> listOf("YouTube")
    SourceKind.Discogs -> listOf("Discogs")
    SourceKind.Bandcamp -> listOf("Bandcamp")
    SourceKind.AppleMusic -> listOf("AppleMusic")
    SourceKind.ITunes -> listOf("ITunes", "ITunesFile")
    SourceKind.Tangle -> listOf("Tangle")
    SourceKind.Files -> listOf("LocalFolder", "ExternalHarddrive", "USB", "CD")
    // Every music server kind maps to the same OpenSubsonic type, so they all share one count.
    SourceKind.MusicServer, SourceKind.MusicServerFunkwhale,
    SourceKind.MusicServerNavidrome, SourceKind.MusicServerAmpache,
    -> listOf("OpenSubsonic")
    SourceKind.Web -> listOf("Web")
    // These kinds have no source types, so pendingCountForSource emits 0 for them.
    SourceKind.Generic, SourceKind.Overflow -> emptyList()
}

/** Pending duplicates recorded against one track; 0 when there is no track. */
internal fun MergeRepository.pendingCountForTrack(trackId: Long?): Flow<Int> =
    if (trackId == null) flowOf(0) else observePendingCountForTrack(trackId)

/**
 * Pending duplicates recorded across a source kind's source types; 0 when the kind has none.
 */
internal fun MergeRepository.pendingCountForSource(sourceKind: SourceKind?): Flow<Int> {
    // A null kind is handled like a kind with no source types.
    val sourceTypes = sourceKind?.let { sourceKindNames(it) } ?: emptyList()
    // An empty type list short-circuits to a constant 0 and is never passed to the repository.
    return if (sourceTypes.isEmpty()) flowOf(0) else observePendingCountForSourceTypes(sourceTypes)
}
