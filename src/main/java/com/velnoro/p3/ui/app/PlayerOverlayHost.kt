/*
 * Hosts the embedded player for the current playback state and chooses where it is drawn.
 * PlayerOverlayHost publishes the playback callbacks and command flow through composition locals,
 * then reads the shell chrome. With non-compact chrome it wraps the content in a floating,
 * resizable Popup; with compact chrome it renders the content inline. PlayerOverlayContent then
 * either picks a per-source overlay or, when compact, builds a remembered embed and hands it to
 * the shell's navigator slot, which draws it elsewhere. The two AboveDialog functions draw file or
 * web player chrome outside that path and return early for any playback state they do not handle.
 */
package com.velnoro.p3.ui.app

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.app.PlayerViewModel.PlaybackState
import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackController
import com.velnoro.player.ui.components.AppleMusicPlayerView
import com.velnoro.player.ui.components.AppleMusicPlayerOverlay
import com.velnoro.player.ui.components.EmbeddedPlaybackCommand
import com.velnoro.player.ui.components.EmbeddedPlaybackState
import com.velnoro.player.ui.components.FilePlayerOverlay
import com.velnoro.player.ui.components.LocalFloatingPlayerAccessory
import com.velnoro.player.ui.components.LocalFloatingPlayerState
import com.velnoro.player.ui.components.LocalOverlayVisible
import com.velnoro.player.ui.components.LocalPlayerCommands
import com.velnoro.player.ui.components.LocalPlayerOnPlayingChange
import com.velnoro.player.ui.components.LocalPlayerOnStateChange
import com.velnoro.player.ui.components.SoundcloudPlayerView
import com.velnoro.player.ui.components.SoundCloudPlayerOverlay
import com.velnoro.player.ui.components.SpotifyPlayerView
import com.velnoro.player.ui.components.SpotifyPlayerOverlay
import com.velnoro.player.ui.components.TidalPlayerView
import com.velnoro.player.ui.components.TidalPlayerOverlay
import com.velnoro.player.ui.components.ExternalPlayerChromeAboveDialog
import com.velnoro.player.ui.components.WebPlayerKind
import com.velnoro.player.ui.components.YoutubePlayerView
import com.velnoro.player.ui.components.YouTubePlayerOverlay
import com.velnoro.player.ui.components.appleMusicSize
import com.velnoro.player.ui.components.mediumOverlaySize
import com.velnoro.player.ui.components.smallOverlaySize
import com.velnoro.player.ui.components.soundcloudSize
import com.velnoro.player.ui.components.youtubeOverlaySize
import com.velnoro.player.ui.components.resolveOverlaySize
import com.velnoro.player.ui.components.webPlayerBackground
import com.velnoro.p3.ui.designsystem.components.LocalDialogFlag
import com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.mobile.ui.shell.host.LocalNavigatorSlot
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.app.ui.shell.player.MobileRemotePlayer
import com.velnoro.app.ui.shell.player.remoteSourceOf
import kotlinx.coroutines.flow.Flow

private val LocalPlayerState = staticCompositionLocalOf<PlayerOverlayContentLifecycle?> { null }

/**
 * Defaults to true when no host provides it; PlayerOverlayHost provides its own compact parameter
 * here, which is separate from the shell-chrome check it uses for layout.
 */
val LocalCompactHost = staticCompositionLocalOf { true }

/**
 * Only non-compact chrome gets the floating popup; this matches the branch in PlayerOverlayHost.
 */
fun usesFloatingPopup(compactChrome: Boolean): Boolean = !compactChrome

/**
 * Uses the same rule as the popup: only non-compact chrome gets the close bar.
 */
fun usesDialogCloseBar(compactChrome: Boolean): Boolean = !compactChrome

/**
 * Builds the overlay modifier in three parts: an optional full size, then the end inset, then the
 * visibility. For example, fill = true, endPadding = 8.dp and hidden = false give
 * fillMaxSize().padding(end = 8.dp). With fill = false, 0.dp and hidden = true, the result is
 * alpha(0f) alone.
 */
fun playerOverlayModifier(fill: Boolean, endPadding: Dp, hidden: Boolean): Modifier {
    // A zero or negative endPadding adds no padding, so Modifier.padding never receives a negative
    // value.
    val inset = if (endPadding > 0.dp) Modifier.padding(end = endPadding) else Modifier
    // Hidden overlays stay composed but are drawn fully transparent.
    val visibility = if (hidden) Modifier.alpha(0f) else Modifier
    // fillMaxSize comes before the inset, so the padding is carved out of the full size rather
    // than added to it.
    return if (fill) Modifier.fillMaxSize().then(inset).then(visibility) else inset.then(visibility)
}

/**
 * Top-level entry for the player overlay; sizeFlag supplies both the playback state to render and
 * the web-view visibility and hide handshake passed to every overlay.
 */
@Composable
fun PlayerOverlayHost(
    sizeFlag: HeavyweightPlayerTransitionState,
    modifier: Modifier,
    compact: Boolean = true,
    onClose: () -> Unit,
    onExpand: () -> Unit,
    onSeek: (Long) -> Unit,
    onStateChange: (EmbeddedPlaybackState) -> Unit,
    commands: Flow<EmbeddedPlaybackCommand>,
    remote: RemotePlaybackController? = null,
    onPlayingChange: (Boolean) -> Unit = {},
    embeddedCollect: (@Composable () -> Unit)? = null,
) {
    // These locals let nested overlays and the compact embed reach the callbacks and commands
    // without threading them through every signature.
    CompositionLocalProvider(
        LocalPlayerOnStateChange provides onStateChange,
        LocalPlayerOnPlayingChange provides onPlayingChange,
        LocalPlayerCommands provides commands,
        LocalCompactHost provides compact,
    ) {
        // Layout is decided by the shell chrome, not by the compact parameter. This flag also
        // becomes PlayerOverlayContent's compact argument, so compact chrome always goes through
        // the navigator slot.
        val compactChrome = LocalShellChrome.current == ShellChrome.Compact
        // The screen state that sizeFlag reports as rendered is used as the playback to draw, so
        // both layout branches show the same state.
        val overlayContent: @Composable () -> Unit = {
            PlayerOverlayContent(
                sizeFlag.renderedScreenState,
                sizeFlag,
                modifier,
                onClose,
                onExpand,
                onSeek,
                compactChrome,
                remote,
            )
        }
        if (!compactChrome) {
            // Non-compact chrome floats the player in a popup anchored to the host's corner.
            val popupPos = LocalFloatingPlayerState.current
            // Holds the size of the full-screen host Box; it stays IntSize.Zero until the first
            // layout.
            var bw by remember { mutableStateOf(IntSize.Zero) }
            // Holds the measured size of the floating player box; it also starts at zero.
            var bh by remember { mutableStateOf(IntSize.Zero) }
            // Restarts whenever the popup state or either size changes and pushes both sizes to
            // the state. When no floating state is provided, nothing is reported.
            LaunchedEffect(popupPos, bw, bh) { popupPos?.updateSizes(bw, bh) }
            // The outer Box fills the host so that its size can be measured. The Popup inside it
            // draws in its own window.
            Box(Modifier.fillMaxSize().onSizeChanged { bw = it }) {
                // With a floating state, the popup anchors top-end at the clamped position;
                // without one, it sits bottom-end with no offset.
                Popup(
                    alignment = if (popupPos != null) Alignment.TopEnd else Alignment.BottomEnd,
                    offset = if (popupPos != null) popupPos.clampedPosition() else IntOffset.Zero,
                    properties = PopupProperties(
                        focusable = false,
                        dismissOnClickOutside = false,
                        clippingEnabled = false,
                    ),
                ) {
                    // Inside the popup, the overlay-visible flag is false, and the optional
                    // embeddedCollect content is exposed as the floating accessory.
                    CompositionLocalProvider(
                        LocalOverlayVisible provides false,
                        LocalFloatingPlayerAccessory provides embeddedCollect,
                    ) {
                        // onSizeChanged comes before animateContentSize, so bh follows the size as
                        // the animation lays it out. Size changes animate over 300 ms, or
                        // instantly under reduced motion, and are pinned to the top-end corner.
                        Box(
                            Modifier
                                .testTag("floating_player_box")
                                .onSizeChanged { bh = it }
                                .animateContentSize(
                                    animationSpec = tween(
                                        durationMillis = if (LocalReduceMotion.current) 0 else 300,
                                        easing = MotionTokens.Easings.standardEasing,
                                    ),
                                    alignment = Alignment.TopEnd,
                                ),
                        ) {
                            overlayContent()
                        }
                    }
                }
            }
        } else {
            // Compact chrome renders inline; with compact true, PlayerOverlayContent only fills
            // the navigator slot.
            overlayContent()
        }
    }
}

/**
 * Draws the file player above an open dialog. The seek callback converts a fraction to
 * milliseconds, so 0.25 of a 200000 ms track seeks to 50000.
 */
@Composable
fun FilePlayerAboveDialog(
    playback: PlaybackState,
    modifier: Modifier,
    onClose: () -> Unit,
    onExpand: () -> Unit,
    onSeek: (Long) -> Unit,
) {
    // Only local file playback has this overlay; every other state draws nothing.
    if (playback !is PlaybackState.PlayingFile) return
    // Draws nothing unless the dialog flag is set.
    if (!LocalDialogFlag.current) return
    // Marks the overlay as visible, the opposite of the value provided inside the floating popup.
    CompositionLocalProvider(LocalOverlayVisible provides true) {
        FilePlayerOverlay(
            playback.playbackUiState,
            modifier,
            onClose,
            onExpand,
            { fraction -> onSeek((fraction * playback.playbackUiState.durationMillis).toLong()) },
        )
    }
}

/**
 * Draws the close bar for a web player above a dialog. Each supported state maps to a size preset,
 * a background, a boolean for top-bar actions and the track.
 */
@Composable
fun WebPlayerCloseBarAboveDialog(
    playback: PlaybackState,
    onClose: () -> Unit,
) {
    // Only SoundCloud and Spotify pass true for the boolean. Spotify's background also depends on
    // its track id. Any other state returns before drawing.
    val chrome = when (playback) {
        is PlaybackState.PlayingYoutube -> WebPlayerChrome(
            youtubeOverlaySize, webPlayerBackground(WebPlayerKind.YouTube), false, playback.track,
        )
        is PlaybackState.PlayingSoundcloud -> WebPlayerChrome(
            soundcloudSize, webPlayerBackground(WebPlayerKind.SoundCloud), true, playback.track,
        )
        is PlaybackState.PlayingSpotify -> WebPlayerChrome(
            mediumOverlaySize, webPlayerBackground(WebPlayerKind.Spotify, playback.trackId), true, playback.track,
        )
        is PlaybackState.PlayingTidal -> WebPlayerChrome(
            smallOverlaySize, webPlayerBackground(WebPlayerKind.Tidal), false, playback.track,
        )
        is PlaybackState.AppleMusicPlaying -> WebPlayerChrome(
            appleMusicSize, webPlayerBackground(WebPlayerKind.AppleMusic), false, playback.track,
        )
        else -> return
    }
    CompositionLocalProvider(LocalOverlayVisible provides true) {
        // resolveOverlaySize is called once for the width and once for the height of the same
        // preset.
        ExternalPlayerChromeAboveDialog(
            resolveOverlaySize(chrome.size).width,
            resolveOverlaySize(chrome.size).height,
            chrome.background,
            chrome.track,
            chrome.hasTopBarActions,
            onClose,
        )
    }
}

/**
 * Chooses how the current playback state is drawn: through the compact slot or as a
 * source-specific overlay.
 */
@Composable
private fun PlayerOverlayContent(
    playback: PlaybackState,
    sizeFlag: HeavyweightPlayerTransitionState,
    modifier: Modifier,
    onClose: () -> Unit,
    onExpand: () -> Unit,
    onSeek: (Long) -> Unit,
    compact: Boolean = false,
    remote: RemotePlaybackController? = null,
) {
    // No provider for this local appears in this file, so the enter and leave hooks run only if a
    // lifecycle is supplied.
    val player = LocalPlayerState.current
    // Keyed on Unit, so onEnter runs once when this content enters composition and onLeave runs
    // when it leaves, not on each recomposition.
    DisposableEffect(Unit) {
        player?.onEnter?.invoke()
        onDispose { player?.onLeave?.invoke() }
    }
    if (compact) {
        // onExpand is passed in the onClose position, so the compact views' close action runs
        // onExpand.
        AssignCompactInPageEmbed(playback, sizeFlag, onExpand, remote)
        return
    }
    // Outside compact chrome, each state gets its own overlay. Local files convert a seek fraction
    // to milliseconds, and any unsupported state renders nothing.
    when (playback) {
        is PlaybackState.PlayingFile -> FilePlayerOverlay(
            playback.playbackUiState,
            modifier,
            onClose,
            onExpand,
            { fraction -> onSeek((fraction * playback.playbackUiState.durationMillis).toLong()) },
        )
        is PlaybackState.PlayingYoutube -> YouTubePlayerOverlay(
            playback.videoId, playback.track, modifier,
            sizeFlag.isWebViewVisible, sizeFlag.hideRequestId, sizeFlag.onHideApplied, onClose,
        )
        is PlaybackState.PlayingSoundcloud -> SoundCloudPlayerOverlay(
            playback.trackUrl, playback.track, modifier,
            sizeFlag.isWebViewVisible, sizeFlag.hideRequestId, sizeFlag.onHideApplied, onClose, {},
        )
        is PlaybackState.PlayingSpotify -> SpotifyPlayerOverlay(
            playback.trackId, playback.track, modifier,
            sizeFlag.isWebViewVisible, sizeFlag.hideRequestId, sizeFlag.onHideApplied, onClose, {},
        )
        is PlaybackState.PlayingTidal -> TidalPlayerOverlay(
            playback.trackId, playback.track, modifier,
            sizeFlag.isWebViewVisible, sizeFlag.hideRequestId, sizeFlag.onHideApplied, onClose,
        )
        is PlaybackState.AppleMusicPlaying -> AppleMusicPlayerOverlay(
            playback.trackId, playback.track, modifier,
            sizeFlag.isWebViewVisible, sizeFlag.hideRequestId, sizeFlag.onHideApplied, onClose,
        )
        else -> Unit
    }
}

// Hands the compact embed to the shell's navigator slot instead of drawing it here.
@Composable
private fun AssignCompactInPageEmbed(
    playback: PlaybackState,
    sizeFlag: HeavyweightPlayerTransitionState,
    onClose: () -> Unit,
    remote: RemotePlaybackController?,
) {
    // The locals are read here, while still inside the host's providers, so the slot content can
    // re-provide the same values.
    val slot = LocalNavigatorSlot.current
    val onStateChange = LocalPlayerOnStateChange.current
    val onPlayingChange = LocalPlayerOnPlayingChange.current
    val commands = LocalPlayerCommands.current
    // The embed is rebuilt only when one of these keys changes; otherwise the slot receives the
    // same lambda instance. States without a compact embed, such as file playback, produce null,
    // which empties the slot.
    val slotContent: (@Composable () -> Unit)? =
        remember(playback, sizeFlag, onClose, onStateChange, onPlayingChange, commands, remote) {
            if (!supportsCompactEmbed(playback)) {
                null
            } else {
                // The slot renders outside this subtree, so the player locals are re-provided.
                val embed: @Composable () -> Unit = {
                    CompositionLocalProvider(
                        LocalPlayerOnStateChange provides onStateChange,
                        LocalPlayerOnPlayingChange provides onPlayingChange,
                        LocalPlayerCommands provides commands,
                    ) {
                        CompactInPagePlayerView(playback, sizeFlag, onClose, remote)
                    }
                }
                embed
            }
        }
    // Runs after every successful composition, so the slot always holds the latest embed or null;
    // nothing is written when no slot is provided.
    SideEffect { slot?.content = slotContent }
    // Clears the slot when this content leaves composition or the slot instance changes, so the
    // old slot stops drawing the embed.
    DisposableEffect(slot) { onDispose { slot?.content = null } }
}

/**
 * Draws the compact embed at full size with a fixed test tag. Remote playback takes priority: when
 * remoteSourceOf yields a source and a controller exists, the remote player is shown instead of a
 * web view.
 */
@Composable
private fun CompactInPagePlayerView(
    playback: PlaybackState,
    sizeFlag: HeavyweightPlayerTransitionState,
    onClose: () -> Unit,
    remote: RemotePlaybackController?,
) {
    val embedModifier = Modifier.fillMaxSize().testTag("ui-shell:shell:mobile-player:embed")
    val source = remoteSourceOf(playback)
    if (source != null && remote != null) {
        MobileRemotePlayer(source, remote, embedModifier)
        return
    }
    // The web views receive the same visibility and hide handshake from sizeFlag as the overlays;
    // states outside these five draw nothing.
    when (playback) {
        is PlaybackState.PlayingYoutube -> YoutubePlayerView(
            playback.videoId, embedModifier, sizeFlag.isWebViewVisible, sizeFlag.hideRequestId, sizeFlag.onHideApplied, onClose,
        )
        is PlaybackState.PlayingSoundcloud -> SoundcloudPlayerView(
            playback.trackUrl, embedModifier, sizeFlag.isWebViewVisible, sizeFlag.hideRequestId, sizeFlag.onHideApplied, onClose,
        )
        is PlaybackState.PlayingSpotify -> SpotifyPlayerView(
            playback.trackId, embedModifier, sizeFlag.isWebViewVisible, sizeFlag.hideRequestId, sizeFlag.onHideApplied, onClose,
        )
        is PlaybackState.PlayingTidal -> TidalPlayerView(
            playback.trackId, embedModifier, sizeFlag.isWebViewVisible, sizeFlag.hideRequestId, sizeFlag.onHideApplied, onClose,
        )
        is PlaybackState.AppleMusicPlaying -> AppleMusicPlayerView(
            playback.trackId, embedModifier, sizeFlag.isWebViewVisible, sizeFlag.hideRequestId, sizeFlag.onHideApplied, onClose,
        )
        else -> Unit
    }
}

/**
 * This lists the same five states that CompactInPagePlayerView renders, so a new compact source
 * has to be added in both places.
 */
private fun supportsCompactEmbed(playback: PlaybackState): Boolean = when (playback) {
    is PlaybackState.PlayingYoutube,
    is PlaybackState.PlayingSoundcloud,
    is PlaybackState.PlayingSpotify,
    is PlaybackState.PlayingTidal,
    is PlaybackState.AppleMusicPlaying,
    -> true
    else -> false
}
