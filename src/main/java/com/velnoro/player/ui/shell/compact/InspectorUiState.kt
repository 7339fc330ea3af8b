package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.playback.ui.screens.tracks.table.SourcePlayback

/**
 * The compact inspector's model, as the inspector's mapper builds it from a track's content (or
 * from a selection's summary): its [state] and, for a track, its [header].
 */
@Immutable
data class InspectorContent(
    val state: InspectorUiState,
    val header: InspectorHeader? = null,
)

/** What the compact inspector shows: one track's details, or the summary of several. */
@Immutable
sealed interface InspectorUiState {
    data class Track(
        val sourceGroups: List<SourceGroup>,
        val labelGroups: List<SourceGroup>,
        val sourceItems: List<SourceItem>,
        val showSourceSection: Boolean,
        val inactivePlatforms: List<ListEntry>,
        val manageMessage: String?,
        val duplicateLabel: String?,
        val detailSections: List<InspectorSection>,
        val trackSelection: TrackSelection?,
        val canSplitTrack: Boolean,
    ) : InspectorUiState

    data class Summary(
        val multiCount: Int,
        val multiDuration: String,
    ) : InspectorUiState
}

/** The track's title and artist over its count line, with the searches its names link to. */
@Immutable
data class InspectorHeader(
    val trackTitle: String,
    val artistName: String,
    val countSummary: String,
    val artistSearch: CompactSearchLink?,
    val searches: List<CompactSearchLink>,
    val canPlay: Boolean,
)

/** One metadata row: its label, its value as text, and the searches the value links to. */
@Immutable
data class InspectorSection(
    val label: String,
    val value: String,
    val links: List<CompactSearchLink>,
)

/** A platform the track is also available on, and what can be done with it there. */
@Immutable
data class ListEntry(
    val id: String,
    val label: String,
    val source: SourceKind,
    val canSave: Boolean,
    val canPlay: Boolean,
    val playback: SourcePlayback,
    val canRemove: Boolean,
)

/** A list or tag the track is in; a combined list names its members' other kinds in [linkedKinds]. */
@Immutable
data class SourceGroup(
    val key: String,
    val label: String,
    val primaryKind: SourceKind?,
    val linkedKinds: List<SourceKind> = emptyList(),
)

/** One source of the track. */
@Immutable
data class SourceItem(
    val id: String,
    val label: String,
    val kind: SourceKind,
    val secondaryText: String?,
    val isExternallyOpenable: Boolean,
)

/** The selection a track's details were opened from; the mapper hands it to the state as it comes. */
class TrackSelection
