package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleSpinner
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * A row's artwork filling its cell ([LibraryTrackArtwork], or a plain tile without one). While the
 * row [canPlay], a button over it plays it; the row that is [current] shows pause while [playing]
 * and a spinner while [loading]. [testTag] names the button; [enabled] false keeps it from acting.
 */
@Composable
fun FittedArtwork(
    image: ImageItem?,
    title: String,
    canPlay: Boolean,
    current: Boolean,
    playing: Boolean,
    loading: Boolean,
    onPlay: () -> Unit,
    testTag: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(modifier, contentAlignment = Alignment.Center) {
        if (image != null) {
            LibraryTrackArtwork(image, Modifier.fillMaxSize())
        } else {
            Box(Modifier.fillMaxSize().background(DesignColors.Light.Secondary.tone3))
        }
        when {
            current && loading -> TangleSpinner()
            canPlay -> TangleIconButton(
                onClick = onPlay,
                modifier = Modifier.testTag(testTag),
                icon = if (current && playing) AppIcons.pauseFill() else AppIcons.playFill(),
                contentDescription = if (current && playing) "Pause $title" else "Play $title",
                enabled = enabled,
            )
        }
    }
}
