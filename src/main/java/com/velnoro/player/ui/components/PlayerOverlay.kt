package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.Track2
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals

/**
 * With no provider, controls are shown and the overlay counts as not visible.
 */
val LocalShowControls: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf(::defaultTrue)

val youtubeOverlaySize = DpSize(356.dp, 200.dp)
val soundcloudSize = DpSize(200.dp, 200.dp)
val mediumOverlaySize = DpSize(320.dp, 152.dp)
val appleMusicSize = DpSize(320.dp, 160.dp)
val smallOverlaySize = DpSize(300.dp, 120.dp)

val LocalOverlayVisible: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf(::defaultFalse)

val LocalOverlayActions: ProvidableCompositionLocal<@Composable (() -> Unit, @Composable (RowScope) -> Unit) -> Unit> =
    staticCompositionLocalOf(::defaultActions)

private val overlayWidth = 320.dp
/**
 * While the unified player is active, every overlay uses this 320×180 size. It matches the height
 * that resolveOverlaySize gives YouTube.
 */
private val ProgressBarSize = DpSize(overlayWidth, 180.dp)
private val overlayHeight = ProgressBarSize.height

val playerAccentColor = Color(0xFFF5F5F5)

private val overlaySpacing = 8.dp

/**
 * True only while the overlay-visible local is set AND the shell chrome is not
 * [ShellChrome.Compact].
 */
@Composable
fun unifiedPlayerActive(): Boolean {
    // Both conditions must hold: with Compact chrome the legacy per-source overlays are used even
    // when the visible local is true.
    return LocalOverlayVisible.current && ShellChromeLocals.current != ShellChrome.Compact
}

/**
 * Overlay size: while the unified player is active every overlay uses the same
 * fixed size, otherwise [size] is kept.
 */
@Composable
fun playerOverlaySize(size: DpSize): DpSize =
    if (unifiedPlayerActive()) ProgressBarSize else size

// Keeps the overlay width fixed; known sizes get their own height, others keep theirs.
fun resolveOverlaySize(size: DpSize): DpSize = when {
    // Known sizes are matched by exact equality, so a size that differs by any amount falls
    // through to the else branch and keeps its own height. All branches force the width to 320.dp.
    size == youtubeOverlaySize -> DpSize(overlayWidth, 180.dp)
    size == soundcloudSize     -> DpSize(overlayWidth, 166.dp)
    size == appleMusicSize     -> DpSize(overlayWidth, 160.dp)
    else                       -> DpSize(overlayWidth, size.height)
}

/**
 * Background of the external web-player overlay, switched by [kind]:
 *  • YouTube: Black.
 *  • SoundCloud: [playerAccentColor] while the unified player is active, else Black.
 *  • Spotify: Black when [spotifyEntityId] is null; otherwise [playerColor] when the
 *    unified player is active and that entity is the current one, else the entity's
 *    own colour.
 *  • Apple Music: White.
 *  • Tidal: Black while the unified player is active, else White.
 */
@Composable
fun webPlayerBackground(kind: WebPlayerKind, spotifyEntityId: String? = null): Color {
    val unified = unifiedPlayerActive()
    return when (kind) {
        WebPlayerKind.YouTube     -> Color.Black
        WebPlayerKind.SoundCloud  -> if (unified) playerAccentColor else Color.Black
        WebPlayerKind.Spotify ->
            if (spotifyEntityId == null) Color.Black
            else (if (unified && DemoItems.current?.id == spotifyEntityId) playerColor
            else colorOf(spotifyEntityId))
        WebPlayerKind.AppleMusic  -> Color.White
        WebPlayerKind.Tidal       -> if (unified) Color.Black else Color.White
    }
}

@Deprecated("Legacy UI — replaced by ui/designsystem. See FEAT-045.")
@Composable
fun FilePlayerOverlay(
    state: PlayerUiState,
    modifier: Modifier = Modifier,
    onTap: () -> Unit = ::noOpClick,
    onDismiss: () -> Unit = ::noOpDismiss,
    onOffset: (Float) -> Unit = ::noOpWithOffset
) {
    val unified = unifiedPlayerActive()
    // The unified branch wraps the modifier in playerEntrance and passes onDismiss first to
    // filePlayerOverlay, while the other branch keeps the body's own argument order.
    if (unified) {
        overlayWrapper(playerEntrance(modifier)) {
            filePlayerOverlay(onDismiss, state, onTap, onOffset)
        }
    } else {
        overlayWrapper(modifier) {
            filePlayerOverlayBody(state, onTap, onDismiss, onOffset)
        }
    }
}

@Deprecated("Legacy UI — replaced by ui/designsystem. See FEAT-045.")
@Composable
fun YoutubeOverlay(
    sourceId: String,
    track: Track2? = null,
    modifier: Modifier = Modifier,
    active: Boolean = true,
    retryCounter: Int = 0,
    onIndex: (Int) -> Unit = ::onIntIgnored,
    onDismiss: () -> Unit = ::onIgnored
) {
    // The width and height come from playerOverlaySize, so they collapse to 320×180 while the
    // unified player is active. The unmodified youtubeOverlaySize is still passed as size.
    externalPlayerOverlay(playerOverlaySize(youtubeOverlaySize).width, playerOverlaySize(youtubeOverlaySize).height, onDismiss, modifier, background = webPlayerBackground(WebPlayerKind.YouTube), track = track, sourceId = sourceId, flag = true, label = "YouTube", size = youtubeOverlaySize) {
        youtubeOverlay(sourceId, active, retryCounter, onIndex, onDismiss)
    }
}
