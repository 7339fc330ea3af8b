/*
 * Renders a run of labelled mini player previews, one for each entry in miniPlayerPreviewStates,
 * in list order. Each entry is split into a label, a state and a progress value. The label text is
 * drawn before a miniPlayer built from the other two, whose width is capped at
 * miniPlayerPhoneWidth.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.values.text.TextStyles
import com.velnoro.player.ui.shell.compact.MiniPlayerAction
import com.velnoro.player.ui.shell.compact.MiniPlayer.miniPlayer
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

// Composable content used by the mini player gallery.
internal object MiniPlayerGalleryComposables {

    val miniPlayerLambda: @Composable () -> Unit = {
        MiniPlayerGalleryContent()
    }

    @Composable
    private fun MiniPlayerGalleryContent() {
        // Each preview state is a label, a mini player model and its progress.
        miniPlayerPreviewStates.forEach { (label, state, progress) ->
            TangleText(
                text = label,
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
                style = TextStyles.label,
            )
            // Progress is passed as a lambda that returns the entry's fixed value, and every
            // action is ignored, so the previews do not change when used.
            miniPlayer(
                state = state,
                progress = { progress },
                onAction = { _: MiniPlayerAction -> },
                modifier = Modifier.widthIn(max = miniPlayerPhoneWidth),
            )
        }
    }
}
