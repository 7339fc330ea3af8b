package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.Tokens
import com.velnoro.p3.ui.designsystem.components.TangleText

private val ControlsRowHeight = 68.dp
private val IconSpacing = 18.dp

@Composable
private fun MobilePlayerTitleRow(
    state: MobilePlayerUiState,
    onAddTo: (() -> Unit)?,
) {
    // The fixed 68dp height holds the three text lines: 28dp title, 22dp artist and the 18dp
    // status row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(ControlsRowHeight)
            .testTag("mobile-player:meta"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.rowGap()),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            // The plain Modifier gets no scrolling, so long titles and artists are cut off with an
            // ellipsis at one line.
            val marqueeModifier = Modifier
            TangleText(
                text = state.title.ifBlank { state.emptyMessage },
                modifier = marqueeModifier.height(28.dp),
                style = TangleDesignSystem.typography.title().copy(fontSize = 22.sp, lineHeight = 28.sp),
                color = Tokens.Palettes.NeutralScale.primary(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TangleText(
                text = state.artist,
                modifier = marqueeModifier.height(22.dp),
                style = TangleDesignSystem.typography.body().copy(fontSize = 16.sp, lineHeight = 22.sp),
                color = Tokens.Palettes.NeutralScale.secondary(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This row has a fixed height even when there is no status, so the meta block keeps
            // the same height and the text above does not shift.
            Row(
                modifier = Modifier.height(IconSpacing),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.inlineGap()),
            ) {
                getPlaybackStatus(state)?.let { (label, showDeviceIcon) ->
                    if (showDeviceIcon) {
                        Box(
                            Modifier
                                .size(8.dp)
                                .background(Tokens.Palettes.SuccessScale.main(), CircleShape),
                        )
                    }
                    TangleText(
                        text = label,
                        style = TangleDesignSystem.typography.caption().copy(fontSize = 12.sp, lineHeight = 16.sp),
                        color = Tokens.Palettes.NeutralScale.tertiary(),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // With no handler the button is left out, and the text column, weighted 1f, takes the
        // freed width.
        onAddTo?.let {
            MobilePlayerIconButton(
                icon = PlayerIcons.plus,
                contentDescription = "Add to",
                onClick = it,
                testTag = "compact-full-player-add-to",
            )
        }
    }
}

// Status line under the title; the flag tells whether the device dot is shown.
fun getPlaybackStatus(state: MobilePlayerUiState): Pair<String, Boolean>? {
    // Order sets priority: an error hides every other status, then preview, then embedded
    // controls, then the device; null means the status row stays empty.
    return when {
        state.errorMessage != null -> state.errorMessage to false
        state.isPreview -> "Playing a preview." to false
        state.controlsInEmbed -> "Use the controls in the player above." to false
        // Only the "Tangle on " prefix is dropped, so "Tangle on Kitchen" becomes "Playing on
        // Kitchen"; a device name without that prefix is shown whole.
        state.playingOnDevice != null -> ("Playing on " + state.playingOnDevice.removePrefix("Tangle on ")) to true
        else -> null
    }
}
