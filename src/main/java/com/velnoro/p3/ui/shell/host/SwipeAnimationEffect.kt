package com.velnoro.p3.ui.shell.host

import androidx.compose.runtime.State
import com.velnoro.player.ui.shell.compact.CompactBackSwipeState

/**
 * Runs the back-swipe animation without dismissing, using the current value of [animations].
 */
internal suspend fun animateSwipeEffect(swipe: CompactBackSwipeState, animations: State<Boolean>) {
    // The animations flag is read once when the call starts, so a change during the animation is
    // not picked up.
    swipe.animateSwipe(dismiss = false, animationsEnabled = animations.value)
}
