package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.app.ui.shell.compact.library.LibraryColors
import com.velnoro.app.ui.shell.player.PlayerIcons
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleProgressBar
import com.velnoro.p3.ui.designsystem.components.TangleProgressBarSize
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.tangleSpinner
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.modifiers.tangleIconClickable

/**
 * The phone shell's mini player: the playing track's artwork, title and subtitle over its progress, with
 * play/pause. A tap on the bar opens the full player ([MiniPlayerAction.Open]) unless the embed owns it.
 */
object MiniPlayer {

    @Composable
    fun miniPlayer(
        state: MiniPlayerUiModel,
        progress: () -> Float,
        onAction: (MiniPlayerAction) -> Unit,
        modifier: Modifier = Modifier,
        content: @Composable (Modifier) -> Unit = {},
    ) {
        Column(
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(LibraryColors.barBackground)
                .tangleClickable(enabled = state.openFullPlayerEnabled) { onAction(MiniPlayerAction.Open) }
                .testTag("compact-mini-player"),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)).background(LibraryColors.surfaceRaised)) {
                    content(Modifier.size(40.dp))
                }
                Column(Modifier.weight(1f)) {
                    TangleText(state.title, color = LibraryColors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (state.subtitle.isNotBlank()) {
                        TangleText(state.subtitle, color = LibraryColors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                when {
                    state.isLoading -> tangleSpinner(Modifier.size(24.dp))
                    state.showsPlayPause -> TangleIcon(
                        imageVector = if (state.isPlaying) PlayerIcons.pauseOutline else PlayerIcons.playOutline,
                        contentDescription = if (state.isPlaying) "Pause" else "Play",
                        modifier = Modifier.size(40.dp).tangleIconClickable { onAction(MiniPlayerAction.PlayPause) }
                            .padding(8.dp).testTag("compact-mini-player:play-pause"),
                        tint = LibraryColors.textPrimary,
                    )
                }
            }
            TangleProgressBar(Modifier.fillMaxWidth(), progress = progress(), size = TangleProgressBarSize.Small, isStatic = true)
        }
    }

    /** The gallery's form: a fixed progress, actions ignored. */
    @Composable
    operator fun invoke(model: MiniPlayerUiModel, progress: Float, modifier: Modifier = Modifier) =
        miniPlayer(model, { progress }, {}, modifier)
}
