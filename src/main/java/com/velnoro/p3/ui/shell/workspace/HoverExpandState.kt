/*
 * Bundles an expanded flag with callbacks for toggling expansion and reporting hover changes, and
 * marks the bundle stable for Compose.
 */
package com.velnoro.p3.ui.shell.workspace

import androidx.compose.runtime.Stable

@Stable
internal class HoverExpandState(
    val expanded: Boolean,
    val onToggleExpanded: () -> Unit,
    val onHoveredChanged: (Boolean) -> Unit,
)
