package com.velnoro.app.ui.shell.compact.library

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.CompactListPendingSync
import com.velnoro.ui.shell.compact.select.CompactSelectRowUiModel

/**
 * One vertical library row: leading art, two-line title/subtitle, the source
 * glyph and the trailing actions.
 */
@Immutable
data class CompactLibraryRowUiModel(
    val itemId: String,
    val title: String,
    /** Subtitle prefix, e.g. "Album"/"Loved"/"Radio" (suffixes the count). */
    val kindLabel: String?,
    /**
     * Pre-formatted count label ("12 tracks", "1 save"). When null, the trailing
     * count is derived from [metricItemId] and [countNoun].
     */
    val countLabel: String? = null,
    /**
     * The item whose member metrics seed the trailing count. Defaults to [itemId].
     */
    val metricItemId: String = itemId,
    /**
     * Plural noun for the trailing count: "tracks" by default.
     */
    val countNoun: String = "tracks",
    /**
     * Caller-owned second line that replaces the computed count subtitle entirely.
     */
    val fixedSubtitle: String? = null,
    val leading: CompactLibraryLeading,
    /** Trailing source glyph; null when the row has none. */
    val sourceKind: SourceKind? = null,
    val destination: CompactDestination,
    val actions: CompactSelectRowUiModel? = null,
    val isSyncing: Boolean = false,
    /** An import is still running; takes precedence over [isSyncing]. */
    val isRestoring: Boolean = false,
    val pendingSync: CompactListPendingSync? = null,
    /**
     * Alternative names that also match this row in [filterLibraryRows]; empty by default.
     */
    val alsoKnownAs: List<String> = emptyList(),
)
