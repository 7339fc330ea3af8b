package com.velnoro.p3.ui.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import com.velnoro.app.ui.shell.player.DesktopPlayerBar
import com.velnoro.app.ui.shell.player.DesktopPlayerQueue
import com.velnoro.app.ui.shell.player.ToggleState
import com.velnoro.p3.playback.queue.PlaybackQueueController
import com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion

/**
 * What the desktop player shows around its floating player while a queue plays: [bar], the player
 * bar that takes the place of the player's header (it gets the header's close action and the
 * player's own controls), and [queue], the queue panel above it.
 */
class DesktopPlayerChrome(
    val bar: @Composable (primaryAction: () -> Unit, trailingContent: (@Composable RowScope.() -> Unit)?) -> Unit,
    val queue: @Composable () -> Unit,
)

/**
 * Player bar and collapsible queue for [controller], or null while the
 * controller has nothing to show.
 */
@Composable
fun rememberDesktopPlayerChrome(
    controller: PlaybackQueueController,
    toggleState: ToggleState,
    onClose: (() -> Unit)?
): DesktopPlayerChrome? {
    val isActive by controller.isActive.collectAsState()
    // rememberUpdatedState lets the remembered chrome call the latest onClose without rebuilding
    // it, since the remember below is keyed only on controller and toggleState.
    val currentOnClose by rememberUpdatedState(onClose)
    return if (!isActive) {
        null
    } else {
        // Lives only in the active branch, so it is dropped when the controller goes inactive and
        // a fresh chrome is built when it becomes active again.
        remember(controller, toggleState) {
            DesktopPlayerChrome(
                { primaryAction, trailingContent ->
                    val queue by controller.queue.collectAsState()
                    DesktopPlayerBar(
                        queue?.title,
                        toggleState.visible,
                        queue?.hasPrevious ?: false,
                        queue?.hasNext ?: false,
                        { toggleState.visible = !toggleState.visible },
                        controller::previous,
                        controller::next,
                        currentOnClose,
                        primaryAction,
                        trailingContent
                    )
                },
                {
                    val queue by controller.queue.collectAsState()
                    val currentIndex by controller.currentIndex.collectAsState()
                    val skipSamples by controller.skipSamples.collectAsState()
                    // Reduced motion turns the queue animation off.
                    val durationMillis = if (LocalReduceMotion.current) {
                        0
                    } else {
                        300
                    }
                    AnimatedVisibility(
                        visible = toggleState.visible,
                        enter = expandVertically(tween(durationMillis), expandFrom = Alignment.Bottom) +
                            fadeIn(tween(durationMillis)),
                        exit = shrinkVertically(tween(durationMillis), shrinkTowards = Alignment.Bottom) +
                            fadeOut(tween(durationMillis))
                    ) {
                        DesktopPlayerQueue(
                            queue,
                            currentIndex,
                            controller::itemAt,
                            controller::loadRange,
                            controller::playAt,
                            skipSamples,
                            controller::setSkipSamples
                        )
                    }
                }
            )
        }
    }
}
