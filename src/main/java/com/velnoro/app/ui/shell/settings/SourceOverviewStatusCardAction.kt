/*
 * Describes one status-card button: its label, click handler, modifier and loading flag.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier

@Immutable
data class SourceOverviewStatusCardAction(
    val label: String,
    val onClick: () -> Unit,
    val modifier: Modifier,
    val loading: Boolean,
)
