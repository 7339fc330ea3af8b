package com.velnoro.p3.ui.shell.host

import androidx.compose.runtime.State
import com.velnoro.player.ui.shell.compact.CompactBackSwipeState
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.mobile.ui.shell.host.MobileShellTab

/**
 * Runs the back-swipe animation with dismissal and hands it a callback that switches to [tab]
 * when a [destination] is known.
 */
internal suspend fun animateSwipeToTab(
    swipe: CompactBackSwipeState,
    animations: State<Boolean>,
    destination: CompactDestination?,
    onTab: (MobileShellTab, CompactDestination) -> Unit,
    tab: MobileShellTab,
) {
    // The animations flag is read once at the start, and the tab switch runs inside the dismiss
    // callback.
    swipe.animateSwipe(dismiss = true, animationsEnabled = animations.value) { dispatchTab(destination, onTab, tab) }
}

private fun dispatchTab(destination: CompactDestination?, onTab: (MobileShellTab, CompactDestination) -> Unit, tab: MobileShellTab) {
    // With no known destination the swipe still dismisses, but no tab switch happens.
    if (destination != null) {
        onTab(tab, destination)
    }
}
