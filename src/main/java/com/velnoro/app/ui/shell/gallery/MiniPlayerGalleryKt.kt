package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.MiniPlayer
import com.velnoro.player.ui.shell.compact.MiniPlayerUiModel
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * Phone width the gallery renders the mini-player at.
 */
internal val miniPlayerPhoneWidth = 390.dp

// Label, mini-player state and playback progress for each previewed case.
internal val miniPlayerPreviewStates: List<Triple<String, MiniPlayerUiModel, Float>> =
    listOf(
        Triple(
            "Playing",
            MiniPlayerUiModel(
                title = "Archangel",
                subtitle = "Burial \u00b7 Spotify",
                isPlaying = true,
            ),
            0.42f,
        ),
        Triple(
            "Paused",
            MiniPlayerUiModel(
                title = "Archangel",
                subtitle = "Burial \u00b7 Spotify",
                isPlaying = false,
            ),
            0.42f,
        ),
        Triple(
            "Loading",
            MiniPlayerUiModel(
                title = "Midnight City",
                subtitle = "M83",
                isPlaying = true,
                isLoading = true,
            ),
            0f,
        ),
        Triple(
            "Embed owns controls",
            MiniPlayerUiModel(
                title = "A very long track title that has to truncate at phone width",
                subtitle = "Artist \u00b7 Tidal",
                isPlaying = false,
                showsPlayPause = false,
            ),
            0f,
        ),
    )

/**
 * Preview gallery for the mini-player: one labelled row per entry in miniPlayerPreviewStates, in list order,
 * under a muted caption.
 */
@Composable
fun MiniPlayerGallery() {
    val spacing = TangleDesignSystem.spacing
    // The design-system item spacing separates the caption, each label and each player; an empty
    // miniPlayerPreviewStates would leave only the caption.
    Column(verticalArrangement = Arrangement.spacedBy(spacing.itemSpacing)) {
        // The caption states where the mini-player appears in the app.
        TangleText(
            text = "Phone only. Sits above the tab bar while something plays and you are not on Listen.",
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
            style = TangleDesignSystem.typography.caption,
        )
        // The mini-player previews render with the compact (phone) shell chrome.
        CompositionLocalProvider(LocalShellChrome provides ShellChrome.Compact) {
            // Each case is drawn inside the one Compact provider, so every preview reads the same
            // shell chrome; a case needing another chrome would need its own provider.
            miniPlayerPreviewStates.forEach { (label, model, progress) ->
                TangleText(label)
                // Every preview is pinned to miniPlayerPhoneWidth, so the long title in the "Embed owns
                // controls" case is shown truncating at 390 dp rather than at whatever width the
                // host gives.
                MiniPlayer(
                    model = model,
                    progress = progress,
                    modifier = Modifier.width(miniPlayerPhoneWidth),
                )
            }
        }
    }
}
