package com.velnoro.app.ui.shell.player

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import com.velnoro.app.PlayerViewModel.PlaybackState
import com.velnoro.player.ui.components.spotifyEmbedColor
import com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion

/** Embed color for a Spotify track; null while it resolves or when no color source is provided. */
@Composable
internal fun mobileSpotifyEmbedColor(trackId: String): Color? {
    return spotifyEmbedColor(trackId)
}

/** The tile fill behind the mobile player embed, picked by the active provider; null for no fill. */
@Composable
internal fun mobileEmbedFill(playback: PlaybackState): Color? {
    val target = when (playback) {
        // No fill when signed in; otherwise the track's embed color, black until it resolves.
        is PlaybackState.PlayingSpotify ->
            if (playback.signedIn) null
            else mobileSpotifyEmbedColor(playback.trackId) ?: Color.Black
        // Flat opaque fill.
        is PlaybackState.PlayingTidal,
        is PlaybackState.PlayingYoutube,
        is PlaybackState.PlayingSoundcloud,
        -> Color.Black
        is PlaybackState.AppleMusicPlaying -> Color.White
        is PlaybackState.PlayingInNewWindow -> Color.Black
        else -> null
    }
    val fill =
        if (target != null) {
            // This sits inside the branch, so its animation state is dropped whenever target
            // becomes null. The next non-null target then shows at once instead of fading from the
            // old color. Reduce motion sets the duration to 0, so colors switch instantly.
            animateColorAsState(
                targetValue = target,
                animationSpec = tween(durationMillis = if (LocalReduceMotion.current) 0 else 300),
                label = "mobile-embed-fill",
            ).value
        } else {
            // Removing the fill never animates.
            null
        }
    return fill
}
