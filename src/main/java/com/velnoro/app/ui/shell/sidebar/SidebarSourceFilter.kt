package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceType

/**
 * Filter the sources by the source-type toggles and the hidden ids. The result is ready once
 * the hidden ids have loaded (are non-null).
 */
internal fun filterSources(
    listings: List<SourceInfo>,
    toggles: Map<String, Boolean>?,
    hiddenIds: Set<Pair<SourceType, Long>>?,
): ShellSidebarVisibleSources {
    // Until hidden ids load, nothing is hidden, but the result is marked not ready.
    val hidden = hiddenIds ?: emptySet()
    val visible = listings.filter { isSourceVisible(it, toggles, hidden) }
    // Readiness depends only on hidden ids, not on whether any source is visible.
    return ShellSidebarVisibleSources(visible, settled = hiddenIds != null)
}
