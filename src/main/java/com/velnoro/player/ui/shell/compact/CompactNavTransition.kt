package com.velnoro.player.ui.shell.compact

/**
 * Result of a tab transition: the next navigation state and, for a re-tap on the
 * selected tab, the event to run.
 */
data class CompactNavTransition(
    val state: CompactNavState,
    val retap: NavigationEvent? = null,
)
