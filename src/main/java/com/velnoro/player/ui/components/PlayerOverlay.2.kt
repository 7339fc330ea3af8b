package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.Track2

/**
 * SoundCloud uses a square 200 by 200 box, while the Spotify and Apple Music boxes are 320 wide
 * and differ only in height (152 versus 160).
 */
private val soundcloudSize = DpSize(200.dp, 200.dp)
private val compactOverlaySize = DpSize(320.dp, 152.dp)
private val appleMusicSize = DpSize(320.dp, 160.dp)
private val overlayWidthSize = DpSize(overlayWidth, 180.dp)

// ---------------------------------------------------------------------------
// SoundCloud overlay content
// ---------------------------------------------------------------------------

@Deprecated("Legacy UI — replaced by ui/designsystem. See FEAT-045.")
@Composable
fun SoundcloudOverlay(
    soundcloudIframeUrl: String,
    track: Track2? = null,
    modifier: Modifier = Modifier,
    darkTheme: Boolean = true,
    initialIndex: Int = 0,
    onSkipNext: (Int) -> Unit = { onIntIgnored2(it) },
    onSkipPrev: () -> Unit = { onIgnored2() },
    onDismiss: (() -> Unit)? = null,
) {
    // Width and height come from playerOverlaySize(soundcloudSize), while size receives the
    // unadjusted DpSize. Both sources must change together if the box size changes.
    ExternalPlayerOverlay(
        width = playerOverlaySize(soundcloudSize).width,
        height = playerOverlaySize(soundcloudSize).height,
        onDismiss = onSkipPrev,
        modifier = modifier,
        onTap = onDismiss,
        background = webPlayerBackground(WebPlayerKind.SoundCloud),
        track = track,
        url = soundcloudIframeUrl,
        rowAlignCenter = true,
        playerLabel = "SoundCloud",
        size = soundcloudSize,
    ) {
        // The inner content receives the same skip callbacks as the frame, so a skip from either
        // place runs the same handler.
        SoundcloudOverlayContent(
            soundcloudIframeUrl = soundcloudIframeUrl,
            darkTheme = darkTheme,
            initialIndex = initialIndex,
            onSkipNext = onSkipNext,
            onSkipPrev = onSkipPrev,
        )
    }
}

// ---------------------------------------------------------------------------
// Spotify overlay content
// ---------------------------------------------------------------------------

@Deprecated("Legacy UI — replaced by ui/designsystem. See FEAT-045.")
@Composable
fun SpotifyOverlay(
    spotifyIframeUrl: String,
    track: Track2? = null,
    modifier: Modifier = Modifier,
    darkTheme: Boolean = true,
    initialIndex: Int = 0,
    onSkipNext: (Int) -> Unit = { onIntIgnored3(it) },
    onSkipPrev: () -> Unit = { onIgnored3() },
    onDismiss: (() -> Unit)? = null,
) {
    // This is read on every recomposition, so a change in the picker state adds or removes the
    // device row.
    val deviceModel = LocalPickerState.current
    // When LocalPickerState.current is null, no icon row is passed, so the Spotify overlay shows
    // no device row. The lambda captures the non-null value read here.
    val rowContent: (@Composable RowScope.() -> Unit)? = if (deviceModel == null) {
        null
    } else {
        { spotifyPlayerRow(deviceModel, this) }
    }
    // The background is built from the Spotify URL here, whereas the other two overlays pass only
    // the player kind.
    ExternalPlayerOverlay(
        width = playerOverlaySize(compactOverlaySize).width,
        height = playerOverlaySize(compactOverlaySize).height,
        onDismiss = onSkipPrev,
        modifier = modifier,
        onTap = onDismiss,
        background = webPlayerBackground(WebPlayerKind.Spotify, spotifyIframeUrl),
        track = track,
        url = spotifyIframeUrl,
        rowAlignCenter = true,
        playerLabel = "Spotify",
        icon = rowContent,
        size = compactOverlaySize,
    ) {
        SpotifyOverlayContent(
            spotifyIframeUrl = spotifyIframeUrl,
            darkTheme = darkTheme,
            initialIndex = initialIndex,
            onSkipNext = onSkipNext,
            onSkipPrev = onSkipPrev,
        )
    }
}

// ---------------------------------------------------------------------------
// Apple Music overlay content
// ---------------------------------------------------------------------------

@Deprecated("Legacy UI — replaced by ui/designsystem. See FEAT-045.")
@Composable
fun AppleMusicOverlay(
    appleMusicUrl: String,
    track: Track2? = null,
    modifier: Modifier = Modifier,
    darkTheme: Boolean = true,
    initialIndex: Int = 0,
    onSkipNext: (Int) -> Unit = { onIntIgnored4(it) },
    onSkipPrev: () -> Unit = { onIgnored4() },
) {
    // Unlike the SoundCloud and Spotify overlays, this one passes no onTap, and its row is not
    // centred.
    ExternalPlayerOverlay(
        width = playerOverlaySize(appleMusicSize).width,
        height = playerOverlaySize(appleMusicSize).height,
        onDismiss = onSkipPrev,
        modifier = modifier,
        background = webPlayerBackground(WebPlayerKind.AppleMusic),
        track = track,
        url = appleMusicUrl,
        rowAlignCenter = false,
        playerLabel = "Apple Music",
        size = appleMusicSize,
    ) {
        AppleMusicOverlayContent(
            appleMusicUrl = appleMusicUrl,
            darkTheme = darkTheme,
            initialIndex = initialIndex,
            onSkipNext = onSkipNext,
            onSkipPrev = onSkipPrev,
        )
    }
}
