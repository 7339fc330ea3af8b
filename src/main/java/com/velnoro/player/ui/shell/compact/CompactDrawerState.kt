package com.velnoro.player.ui.shell.compact

/**
 * State object for [CompactDrawer]. Exposes whether a push is currently
 * animating and whether the drawer has been popped.
 */
class CompactDrawerState(
    val pushInFlight: () -> Boolean,
    val popped: () -> Boolean,
)
