package com.velnoro.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.ui.platform.isDesktop
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

private val overlayPadding: Dp = 8.dp

/**
 * Provides a composable that renders the player header/action bar in place of the default
 * dark bar; when null, the default bar is used.
 */
val LocalSpotifyActions =
    staticCompositionLocalOf<(@Composable (onClose: () -> Unit, actions: (@Composable RowScope.() -> Unit)?) -> Unit)?> {
        // Null by default, so the dark bar is used unless a composable is provided.
        null
    }

/** Player container: a top action bar above a fixed-size content box. */
@Deprecated(message = "Legacy UI — replaced by ui/designsystem. See FEAT-045.")
@Composable
fun ExternalPlayerContainer(
    width: Dp,
    height: Dp,
    onClick: () -> Unit,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
    backgroundColor: Color,
) {
    // Only the top corners are rounded so the bar and content read as one panel; the bottom edge
    // stays square.
    val containerShape = RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)
    val containerModifier =
        Modifier
            .width(width)
            .clip(containerShape)
            .testTag("player:external-overlay")

    // Pointer input is blocked everywhere except a desktop shell that is not in Compact chrome.
    val blockPointer =
        !isDesktop() ||
            LocalShellChrome.current == ShellChrome.Compact

    // End alignment keeps the top bar's right edge, and its close button, flush with the content
    // box when the bar is narrower.
    Column(
        modifier = containerModifier.blockPointerInput(blockPointer),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        PlayerTopBar(onClick, actions)
        // The content box takes the full requested size below the bar, so the container's total
        // height is the bar height plus height.
        Box(
            modifier =
                Modifier
                    .size(width = width, height = height)
                    .background(backgroundColor),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

@Composable
fun ExternalPlayerChromeAboveDialog(
    width: Dp,
    height: Dp,
    backgroundColor: Color,
    track: Track2?,
    blockPointer: Boolean,
    onClick: () -> Unit,
) {
    val position = floatingPlayerPosition()
    val dragState = position?.position
    // The chrome counts as revealed only with a track and a known drag state whose revealed flag
    // is false; a null position or null track gives false.
    val playerRevealed = track != null && dragState != null && !dragState.revealed

    // The chrome is hosted above dialogs so the player stays visible and draggable while one is
    // open.
    AboveDialogHost {
        ExternalPlayerChrome(
            width = width,
            height = height,
            onClick = onClick,
            blockPointer = blockPointer,
            playerRevealed = playerRevealed,
            backgroundColor = backgroundColor,
            track = track,
            dragState = dragState,
        )
    }
}


@Composable
private fun PlayerTopBar(
    onClick: () -> Unit,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    // Defer to a provided implementation when one is set.
    val spotify = LocalSpotifyActions.current
    // A provided bar replaces the whole default bar, including its drag handle and close button,
    // and receives the same onClick and actions.
    if (spotify != null) {
        spotify(onClick, actions)
        return
    }
    val topBarShape = RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(topBarShape)
                .background(Color.Black)
                .playerDragHandle(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (actions != null) {
            // Leading action slot; weight without fill lets it take only the width it needs
            // up to the space left beside the close button.
            Row(
                modifier = Modifier.weight(1f, fill = false).padding(start = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                actions()
            }
        }
        // Pushed to the right edge by the Arrangement.End above.
        PlayerCloseButton(onClick, Modifier.size(28.dp), 6.dp)
        // A 1dp gap keeps the close button off the clipped right edge.
        Spacer(Modifier.width(1.dp))
    }
}
