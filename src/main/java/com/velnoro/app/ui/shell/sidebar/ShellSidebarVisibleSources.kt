package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.SourceInfo

/**
 * Sidebar-visible sources plus a settlement signal.
 */
internal data class ShellSidebarVisibleSources(
    val infos: List<SourceInfo>,
    val settled: Boolean,
)
