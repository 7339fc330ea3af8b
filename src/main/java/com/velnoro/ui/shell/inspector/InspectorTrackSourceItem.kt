/*
 * Describes one source row of a track's inspector card, with optional secondary text and web link.
 */
package com.velnoro.ui.shell.inspector

import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * onClick defaults to a no-op, so rows built without a handler do nothing when clicked.
 */
data class InspectorTrackSourceItem(
    val label: String,
    val source: SourceKind,
    val secondaryText: String? = null,
    val onClick: () -> Unit = {},
    val webLink: String? = null,
)
