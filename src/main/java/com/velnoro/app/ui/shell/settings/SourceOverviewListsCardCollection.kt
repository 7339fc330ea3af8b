/*
 * Holds the label, source kind and optional accessibility text for one collection entry in the
 * source lists card.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind

@Immutable
data class SourceOverviewListsCardCollection(
    val label: String,
    val source: SourceKind,
    val contentDescription: String? = null,
)
