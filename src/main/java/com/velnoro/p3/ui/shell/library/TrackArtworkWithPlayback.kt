/*
 * Draws a track's artwork tile and overlays the playback state on it: a loading spinner, play or
 * pause buttons, or a dancing blob. The private adapter turns a library row model into the flat
 * parameters of the public composable. That composable derives a set of mutually dependent
 * booleans from active, playing, buffering, hover and chrome mode, then renders artwork, an
 * optional overlay and at most one glyph. On compact chrome, taps and long presses on the tile
 * replace the hover buttons.
 */
package com.velnoro.p3.ui.shell.library

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.capture.CaptureStrings
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.mobile.ui.shell.host.LocalChromeLocal
import com.velnoro.app.ui.shell.library.LibraryTrackArtwork
import com.velnoro.app.ui.shell.library.LibraryTrackRowModel
import com.velnoro.app.ui.shell.library.matchesTrack
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.components.tangleSpinner
import com.velnoro.p3.ui.designsystem.modifiers.tangleCombinedClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.wobble.ui.shell.blob.DancingBlob
import org.jetbrains.compose.resources.painterResource
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.track_artwork_placeholder

/**
 * Yields the capture content type's label from CaptureStrings, or an empty string when the row has
 * no captureContentType.
 */
private fun LibraryTrackRowModel.renderedLabel(): String =
    captureContentType?.let { CaptureStrings.contentTypeLabel(it) }
        ?: ""

/**
 * Adapts a row to the public composable: the row is active when matchesTrack accepts it for the
 * current track id and sources, the row title serves as the accessibility label base, rowKey
 * becomes the test tag suffix, and the caller's modifier becomes the image modifier.
 */
@Composable
private fun LibraryTrackArtworkWithPlayback(
    row: LibraryTrackRowModel,
    playingTrackId: Long?,
    playingSources: List<TrackSource>,
    isPlaying: Boolean,
    isBuffering: Boolean,
    onPlayPause: () -> Unit,
    isInteractionDisabled: Boolean = false,
    showBlob: Boolean = false,
    forceHovered: Boolean = false,
    modifier: Modifier = Modifier,
    longPressActions: (() -> Unit)? = null,
) {
    TrackArtworkWithPlayback(
        artwork = row.artwork,
        fallbackArtworkDescription = row.title,
        playableTrack = row.canPlay,
        active = matchesTrack(row, playingTrackId, playingSources, row.rowKey),
        playing = isPlaying,
        buffering = isBuffering,
        onPlayPause = onPlayPause,
        rowTestTag = row.rowKey,
        showBlob = showBlob,
        trackBpm = row.animationBpm,
        interactionsDisabled = isInteractionDisabled,
        forceHovered = forceHovered,
        imageModifier = modifier,
        longPressActions = longPressActions
    )
}

@Composable
fun TrackArtworkWithPlayback(
    artwork: ImageItem?,
    fallbackArtworkDescription: String,
    playableTrack: Boolean,
    active: Boolean,
    playing: Boolean,
    buffering: Boolean,
    onPlayPause: () -> Unit,
    rowTestTag: String,
    showBlob: Boolean = false,
    trackBpm: Int? = null,
    interactionsDisabled: Boolean = false,
    forceHovered: Boolean = false,
    imageModifier: Modifier = Modifier,
    longPressActions: (() -> Unit)? = null,
) {
    // Remembered so the hover state survives recomposition; hovered drives showHoverControls on
    // non-compact chrome.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Compact chrome has no hover, so it uses tile clicks instead of the hover buttons.
    val isCompact = LocalChromeLocal.current == ShellChrome.Compact
    // isLoading is keyed on buffering, so the active, playing row shows the spinner only while
    // it buffers.
    val isLoading = playableTrack && active && playing && buffering
    // isPlayingNow requires no buffering and excludes isLoading, so it and isLoading are never both
    // true; the stop glyph and the dimming overlay depend on this split.
    val isPlayingNow = active && playing && !buffering && !isLoading
    // Disabling applies only while the track is playing now. For example, interactionsDisabled on
    // a paused or inactive row still leaves the Play button available.
    val controlsDisabled = interactionsDisabled && isPlayingNow
    // Play/pause controls appear off compact, on hover (or when forced), and never while loading.
    val showHoverControls = !isCompact && (hovered || forceHovered) && !isLoading
    // The blob shows on the active, playing row unless hover controls or the spinner take its
    // place. Given these conditions buffering is false, so the blob is always passed dancing =
    // true here.
    val showDancingBlob = playableTrack && active && playing && !showHoverControls && !isLoading
    // showPlay and showStop split on isPlayingNow, so at most one of them is ever true.
    val showPlay = playableTrack && showHoverControls && !isPlayingNow && !controlsDisabled
    val showStop = playableTrack && showHoverControls && isPlayingNow && !controlsDisabled
    // If any glyph is drawn, the artwork dims to 0.2 alpha. Hovered and disabled on a playing row
    // draws no glyph, so the artwork stays at full alpha under the overlay.
    val isTransparent = showPlay || showStop || showDancingBlob || isLoading
    val tint = DesignColors.LightTheme.LightPrimary.instance.tone1

    // Hover is tracked in all modes, but only compact chrome with a playable, enabled track gets
    // the click handler. In that mode a tap calls onPlayPause and a long press calls
    // longPressActions.
    Box(
        modifier = imageModifier
            .hoverable(interactionSource)
            .then(if (isCompact && playableTrack && !controlsDisabled) Modifier.tangleCombinedClickable(
                onLongClick = longPressActions,
                onClick = onPlayPause
            ) else Modifier)
            .testTag("library-artwork-$rowTestTag"),
        contentAlignment = Alignment.Center
    ) {
        // The artwork (or the placeholder when there is none) fades while an overlay glyph is shown.
        artwork?.let {
            // Crops the artwork to fill the tile.
            LibraryTrackArtwork(
                it,
                modifier = Modifier.fillMaxSize().alpha(
                    if (isTransparent) 0.2f else 1f
                ),
                contentScale = ContentScale.Crop,
                decodeSize = 96,
            )
        } ?: Image(
            painter = painterResource(Res.drawable.track_artwork_placeholder),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().alpha(
                if (isTransparent) 0.2f else 1f
            ),
            contentScale = ContentScale.Crop
        )

        // The overlay only requires playability plus playing-now or loading; hover and disabling
        // do not affect it.
        if (playableTrack && (isPlayingNow || isLoading)) {
            val noArtwork = artwork == null
            Box(
                Modifier.fillMaxSize().background(
                    when {
                        // Without artwork, a translucent primary contrast tone goes over the
                        // placeholder; otherwise the secondary contrast tone is used as is.
                        noArtwork -> DesignColors.ContrastTheme.ContrastPrimary.instance.tone1.copy(alpha = 0.55f)
                        else -> DesignColors.ContrastTheme.ContrastSecondary.instance.tone1
                    }
                ).testTag("library-playing-overlay-$rowTestTag")
            )
        }

        when {
            // Loading comes first. showHoverControls and showDancingBlob both exclude isLoading,
            // so the spinner never competes with another glyph.
            isLoading -> {
                val label = "Loading $fallbackArtworkDescription"
                tangleSpinner(
                    modifier = Modifier.testTag("library-playback-loading-$rowTestTag"),
                    tint = tint,
                    contentDescription = label
                )
            }

            // Shown on hover for a playable row that is not playing now, including an active row
            // that is paused.
            showPlay -> {
                val label = "Play $fallbackArtworkDescription"
                TangleIconButton(
                    icon = AppIcons.playFill,
                    contentDescription = label,
                    onClick = onPlayPause,
                )

            }

            // The isPlayingNow state is labelled "Pause" and uses the pause icon, and it calls the
            // same onPlayPause as Play.
            showStop -> {
                val label = "Pause $fallbackArtworkDescription"
                TangleIconButton(
                    icon = AppIcons.pauseFill,
                    contentDescription = label,
                    onClick = onPlayPause,
                )

            }

            // The wrapper fills the tile so the fixed 32 dp blob stays centred.
            showDancingBlob -> {
                Box(
                    Modifier.fillMaxSize().testTag("library-dancing-blob-$rowTestTag"),
                    contentAlignment = Alignment.Center
                ) {
                    // A null trackBpm is passed straight through to the blob.
                    DancingBlob(
                        dancing = isPlayingNow,
                        bpm = trackBpm,
                        engaged = true,

                        Color.Unspecified,
                        modifier = Modifier.size(32.dp).testTag("library-dancing-blob-content-$rowTestTag")
                    )
                }
            }
        }
    }
}
