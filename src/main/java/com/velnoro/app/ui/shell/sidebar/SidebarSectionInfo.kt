package com.velnoro.app.ui.shell.sidebar

/** The track counts of a sidebar section: all of its tracks and those that can be played. */
data class SidebarSectionInfo(val totalCount: Long, val availableCount: Long)
