package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.Source
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * durationLabel defaults to an em dash placeholder. All child lists default to empty.
 */
data class ShellSourceInspectorSummary(
    val sourceKind: SourceKind,
    val name: String,
    val trackCountLabel: String?,
    val durationLabel: String = "—",
    val showSyncAction: Boolean = false,
    /**
     * [Source] backing the inspector, or `null` when there is none.
     */
    val source: Source? = null,
    /**
     * Child collections listed in the inspector.
     */
    val playlists: List<ShellSourceInspectorItem> = emptyList(),
    val tags: List<ShellSourceInspectorItem> = emptyList(),
    val locations: List<ShellSourceInspectorItem> = emptyList(),
    /**
     * Secondary text for a source in an auth-error state; null otherwise.
     */
    val authErrorSecondaryText: String? = null,
)
