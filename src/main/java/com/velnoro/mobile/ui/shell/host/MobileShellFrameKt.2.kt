/*
 * Hosts one compact shell tab's destination stack and animates between destinations with a
 * seekable transition. Ordinary destination changes animate straight to the new destination. While
 * a back swipe is active on this tab, the swipe offset seeks the transition toward the swipe
 * target's destination. Once that swipe clears, the transition animates to whatever the current
 * destination is at that moment. Each shown destination's content sits in a saveable state
 * provider, so its saved state is kept by key.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.animation.core.rememberTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.LocalIsDarkProxy
import com.velnoro.player.ui.shell.compact.CompactBackSwipe
import com.velnoro.player.ui.shell.compact.CompactBackSwipeState
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.app.ui.shell.compact.library.CompactTabUiModel
import com.velnoro.app.ui.shell.compact.library.LibraryIcons

@Composable
internal fun CompactTabStack(
    tab: MobileShellTab,
    currentDestination: CompactDestination?,
    state: ShellHostState,
    stateHolder: SaveableStateHolder,
    contentDescription: String,
    /** Left-edge back swipe state. */
    backSwipe: CompactBackSwipeState,
    modifier: Modifier = Modifier,
    content: @Composable (CompactDestination?) -> Unit,
) {
    val isDark = LocalIsDarkProxy.current
    // Seeded once with the first destination; remember keeps this same state across
    // recompositions, so only the two effects below move it.
    val transitionState = remember { SeekableTransitionState(currentDestination) }
    // Lets the long-running swipe collector read the latest destination without being restarted
    // when the destination changes.
    val currentDestinationUpdated = rememberUpdatedState(currentDestination)
    // Back swipe target driving this tab's stack, or null while no swipe is in progress for it.
    val selectTabState: () -> CompactBackSwipe.Target? = remember(backSwipe, tab) {
        { if (backSwipe.activeTab == tab) backSwipe.target else null }
    }
    LaunchedEffect(currentDestination) {
        // Skipped while a swipe drives this tab, so animateTo does not fight the seek; the
        // swipe-end branch below catches up to the destination instead.
        if (selectTabState() == null) {
            transitionState.animateTo(targetState = currentDestination)
        }
    }
    LaunchedEffect(transitionState, backSwipe) {
        var seekedTarget: CompactBackSwipe.Target? = null
        // Emits a new pair whenever the active tab, the swipe target or the offset changes,
        // because each is read inside the snapshot block.
        snapshotFlow { selectTabState() to backSwipe.offset }
            .collect { (swipeTarget, offset) ->
                if (swipeTarget != null) {
                    seekedTarget = swipeTarget
                    // Maps offset into a fraction that starts at 0.2: offset 0 gives 0.2, offset
                    // 0.5 gives 0.6, and offset 1 would give 1.0 but is capped to 0.999, so the
                    // seek stops short of the end state.
                    transitionState.seekTo(
                        fraction = (0.2f + offset * 0.8f).coerceAtMost(0.999f),
                        targetState = swipeTarget.destination,
                    )
                } else if (seekedTarget != null) {
                    // Clearing the marker makes the reset run once per swipe, not on every later
                    // emission with no target.
                    seekedTarget = null
                    transitionState.animateTo(currentDestinationUpdated.value)
                }
            }
    }
    val tabKey = tab.name.lowercase()
    // The lowercased tab name makes the transition label distinct per tab, for example
    // "compact-home-stack" for a tab named HOME.
    val transition = rememberTransition(transitionState, "compact-$tabKey-stack")
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DesignColors.Surface)
            .compactTopInsetPadding()
            .then(modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        transition.AnimatedContent(
            modifier = Modifier.fillMaxSize(),
            transitionSpec = { tabTransition(selectTabState, isDark, backSwipe, state, tab) },
        ) { destination ->
            val saveableKey = "$contentDescription:${destination?.let { sourceLabel(it) }}"
            // The key joins the content description with the destination's source label; a null
            // destination yields the suffix "null", so each destination keeps its own saved state.
            stateHolder.SaveableStateProvider(saveableKey) {
                content(destination)
            }
        }
    }
}
