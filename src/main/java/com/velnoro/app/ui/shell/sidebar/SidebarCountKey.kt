/*
 * A data class that pairs an optional filter node with a visibility scope and compares by value.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.filtering.FilterNode

private data class SidebarCountKey(
    val node: FilterNode?,
    val visibilityScope: TrackVisibilityScope
)
