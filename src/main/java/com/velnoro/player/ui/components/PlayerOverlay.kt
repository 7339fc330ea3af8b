/*
 * Composables that draw the player overlays: a square mini player for file playback and fixed-size
 * frames that host each service's embedded web player. A per-service entry point wraps its content
 * in ExternalPlayerOverlay, which creates the track's reveal, attaches an ExternalPlayerController
 * to the floating player state, plays an entrance animation and reports the on-screen position.
 * The legacy per-service composable then passes a size, a background and an action row to
 * ExternalPlayerContainer, which stacks the top bar above a fixed-size box. Composition locals
 * carry the shared state: whether the unified player is active decides every size and several
 * backgrounds, and a provided actions composable replaces the default top bar. The floating player
 * state is the only object written to, through its anchor position, attach/detach and refCount.
 */
package com.velnoro.player.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Bold
import com.adamglin.phosphoricons.Fill
import com.adamglin.phosphoricons.bold.X
import com.adamglin.phosphoricons.fill.Pause
import com.adamglin.phosphoricons.fill.Play
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.music.ui.designsystem.icons.rememberSourceIconPainter
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.CornerShapes
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.LocalSkinEnabled
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.ShadowStyles
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.platform.isDesktop
import com.velnoro.p3.ui.support.clickableNoIndication
import com.velnoro.p3.ui.support.onHoverChanged
import com.velnoro.p3.ui.support.outlineModifier
import com.velnoro.p3.ui.support.supportsHover
import com.velnoro.p3.ui.support.supportsHover

/**
 * Defaults to true when no provider is in scope.
 */
val LocalShowControls: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * Base sizes per service. playerOverlaySize swaps them for the unified size, and
 * resolveOverlaySize maps some of them to a 320dp-wide size; both compare against these exact
 * values.
 */
val youtubeOverlaySize = DpSize(356.dp, 200.dp)
val soundcloudSize = DpSize(200.dp, 200.dp)
val mediumOverlaySize = DpSize(320.dp, 152.dp)
val appleMusicSize = DpSize(320.dp, 160.dp)
val smallOverlaySize = DpSize(300.dp, 120.dp)

/**
 * Defaults to false, so without a provider unifiedPlayerActive is false and each overlay keeps its
 * own size and background.
 */
val LocalOverlayVisible: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * The default is a no-op lambda that ignores both its action and its row content, so callers can
 * invoke it without checking for a provider.
 */
val LocalOverlayActions: ProvidableCompositionLocal<@Composable (() -> Unit, @Composable (RowScope) -> Unit) -> Unit> =
    staticCompositionLocalOf { { _, _ -> } }

/**
 * Shared width. ProgressBarSize, the unified size, is 320 by 180dp, and overlayHeight and
 * ProgressBarHeight both resolve to its 180dp height.
 */
private val overlayWidth = 320.dp
private val ProgressBarSize = DpSize(overlayWidth, 180.dp)
private val overlayHeight = ProgressBarSize.height

/**
 * Background of the SoundCloud frame while the unified player is active.
 */
val playerAccentColor = Color(0xFFF5F5F5)

private val overlaySpacing = 8.dp

/**
 * True only while the overlay-visible local is set AND the shell chrome is not
 * [ShellChrome.Compact].
 */
@Composable
fun unifiedPlayerActive(): Boolean {
    // Both locals are read on every call, so any composable that calls this recomposes when either
    // provider changes.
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
    // Matching uses exact DpSize equality. youtubeOverlaySize (356 by 200) becomes 320 by 180.
    // smallOverlaySize (300 by 120) falls to the else branch and becomes 320 by 120.
    // mediumOverlaySize is already 320 wide and keeps 320 by 152.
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
    // Read once so every branch sees the same value. The Spotify branch does not use it here and
    // leaves the choice to spotifyEmbedBackground with the entity id.
    val unified = unifiedPlayerActive()
    return when (kind) {
        WebPlayerKind.YouTube     -> Color.Black
        WebPlayerKind.SoundCloud  -> if (unified) playerAccentColor else Color.Black
        WebPlayerKind.Spotify ->
            if (spotifyEntityId == null) Color.Black
            else spotifyEmbedBackground(spotifyEntityId)
        WebPlayerKind.AppleMusic  -> Color.White
        WebPlayerKind.Tidal       -> if (unified) Color.Black else Color.White
    }
}

private val ProgressBarHeight = ProgressBarSize.height
private val overlayPadding = 8.dp

@Composable
fun FilePlayerOverlay(
    state: PlayerUiState,
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
    onAction: () -> Unit,
    onSeek: (Float) -> Unit,
) {
    // The expanded card is drawn in its own container and never reports its position; only the
    // mini player feeds the floating player anchor.
    // The full card shows above a dialog, and under the player bar that a host puts in its header.
    if (unifiedPlayerActive() || LocalSpotifyActions.current != null) {
        // Here onClose becomes the container's close action, and neither the modifier nor the
        // entrance animation is applied. The early return skips PlayerPositionReporter, so this
        // branch never moves the floating anchor. The size is fixed at 320 by 180dp even when only
        // LocalSpotifyActions triggered the branch.
        ExternalPlayerContainer(
            width = overlayWidth,
            height = ProgressBarHeight,
            onClick = onClose,
            content = {
                UnifiedFilePlayerCard(
                    state,
                    onAction,
                    onSeek,
                )
            },
            backgroundColor = DesignColors.ContrastTheme.ContrastBackground.tone1,
        )
        return
    }

    // Mini player path: the entrance modifier goes on the reporter's box, and the mini player
    // receives onAction as its play/pause handler and onClose for its hover close button.
    PlayerPositionReporter(modifier = modifier.playerEntrance()) {
        MiniPlayerOverlay(
            state,
            onAction,
            onClose,
            onSeek,
        )
    }
}

@Composable
fun YouTubePlayerOverlay(
    source: String,
    track: Track2?,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = false,
    index: Int,
    onStateChange: (Int) -> Unit = {},
    onClose: () -> Unit = {},
) {
    // waitsForProvider is true, so this reveal also waits for the provider's ready message. The
    // container arguments are positional: onClose is the close action, null leaves the top bar
    // without actions, and the background comes from webPlayerBackground.
    ExternalPlayerOverlay(
        track = track,
        modifier = modifier,
        revealLabel = "YouTube",
        waitsForProvider = true,
    ) {
        // The web player sits in its frame: its size, and the top bar whose close ends it.
        ExternalPlayerContainer(playerOverlaySize(youtubeOverlaySize).width, playerOverlaySize(youtubeOverlaySize).height, onClose, null, { YoutubePlayerView(source, Modifier, autoPlay, index, onStateChange, onClose) }, webPlayerBackground(WebPlayerKind.YouTube))
    }
}

@Composable
fun SoundCloudPlayerOverlay(
    source: String,
    track: Track2?,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = false,
    index: Int,
    onStateChange: (Int) -> Unit = {},
    onClose: () -> Unit = {},
    onOpenInApp: () -> Unit,
) {
    // The modifier goes to the Column, not the overlay. The entrance animation and the position
    // report therefore cover only the player frame, and the open-in-app button sits below it,
    // outside both.
    Column(modifier = modifier) {
        ExternalPlayerOverlay(track = track, revealLabel = "SoundCloud", waitsForProvider = true) {
            // In this positional call, onClose is passed both as onSkipPrev, which the frame uses
            // as its close action, and as onDismiss, whose presence makes the frame show the
            // default action row.
            SoundcloudOverlay(source, track, Modifier, autoPlay, index, onStateChange, onClose, onClose)
        }
        OpenInAppButton(onClick = onOpenInApp)
    }
}

@Composable
fun SpotifyPlayerOverlay(
    source: String,
    track: Track2?,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = false,
    index: Int,
    onStateChange: (Int) -> Unit = {},
    onClose: () -> Unit = {},
    onOpenInApp: () -> Unit,
) {
    // Keyed on source, so the target is rebuilt only when the source string changes.
    val openInAppTarget = remember(source) { ExternalAppTarget(source) }

    // Here the open-in-app button sits above the player frame, the reverse of the SoundCloud
    // layout.
    Column(modifier = modifier) {
        TextButton(onClick = onOpenInApp) {
            OpenInAppLabel(openInAppTarget)
        }
        ExternalPlayerOverlay(track = track, revealLabel = "Spotify", waitsForProvider = true) {
            // Same positional wiring as the SoundCloud call: onClose serves as both the close
            // action and the dismiss handler.
            SpotifyOverlay(source, track, Modifier, autoPlay, index, onStateChange, onClose, onClose)
        }
    }
}

@Composable
fun AppleMusicPlayerOverlay(
    source: String,
    track: Track2?,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = false,
    index: Int,
    onStateChange: (Int) -> Unit = {},
    onClose: () -> Unit = {},
) {
    // waitsForProvider is omitted, so the reveal keeps the default false and does not wait for a
    // provider ready message.
    ExternalPlayerOverlay(
        track = track,
        modifier = modifier,
        revealLabel = "Apple Music",
    ) {
        AppleMusicOverlay(source, track, Modifier, autoPlay, index, onStateChange, onClose)
    }
}

@Composable
fun TidalPlayerOverlay(
    source: String,
    track: Track2?,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = false,
    index: Int,
    onStateChange: (Int) -> Unit = {},
    onClose: () -> Unit = {},
) {
    ExternalPlayerOverlay(
        track = track,
        modifier = modifier,
        revealLabel = "Tidal",
        waitsForProvider = true,
    ) {
        // TidalOverlay receives onClose as its onClick, which becomes the frame's close action.
        TidalOverlay(source, track, Modifier, autoPlay, index, onStateChange, onClose)
    }
}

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
    onSkipNext: (Int) -> Unit = {},
    onSkipPrev: () -> Unit = {},
    onDismiss: (() -> Unit)? = null,
) {
    // Width and height come from playerOverlaySize(soundcloudSize); the frame draws the player's
    // background under its close row.
    ExternalPlayerOverlay(
        frameWidthDp = playerOverlaySize(soundcloudSize).width,
        frameHeightDp = playerOverlaySize(soundcloudSize).height,
        onClose = onSkipPrev,
        onDismiss = onDismiss,
        eqTint = webPlayerBackground(WebPlayerKind.SoundCloud),
        alignedOverlay = {
            SoundcloudPlayerView(soundcloudIframeUrl, modifier, darkTheme, initialIndex, onSkipNext, onSkipPrev)
        },
    )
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
    onSkipNext: (Int) -> Unit = {},
    onSkipPrev: () -> Unit = {},
    onDismiss: (() -> Unit)? = null,
) {
    // LocalPickerState yields a DevicePickerModel or null, and only a non-null model produces a
    // device action row.
    val deviceModel = LocalPickerState.current
    // When this is null, the private frame overload falls back to the default row if onDismiss is
    // non-null, or to no actions otherwise. With a model, SpotifyConnectBarActions may still draw
    // nothing, which leaves the action slot empty.
    val rowContent: (@Composable RowScope.() -> Unit)? = if (deviceModel == null) {
        null
    } else {
        { SpotifyConnectBarActions(deviceModel) }
    }
    // The iframe URL is passed as the Spotify entity id, so the frame colour comes from
    // spotifyEmbedBackground for that URL. Because the value is non-null, the black branch is
    // never taken here.
    ExternalPlayerOverlay(
        frameWidthDp = playerOverlaySize(mediumOverlaySize).width,
        frameHeightDp = playerOverlaySize(mediumOverlaySize).height,
        onClose = onSkipPrev,
        onDismiss = onDismiss,
        closeRow = rowContent,
        eqTint = webPlayerBackground(WebPlayerKind.Spotify, spotifyIframeUrl),
        alignedOverlay = {
            SpotifyPlayerView(spotifyIframeUrl, modifier, darkTheme, initialIndex, onSkipNext, onSkipPrev)
        },
    )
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
    onSkipNext: (Int) -> Unit = {},
    onSkipPrev: () -> Unit = {},
) {
    // Unlike the SoundCloud and Spotify overlays, this one passes no dismiss.
    ExternalPlayerOverlay(
        frameWidthDp = playerOverlaySize(appleMusicSize).width,
        frameHeightDp = playerOverlaySize(appleMusicSize).height,
        onClose = onSkipPrev,
        onDismiss = null,
        eqTint = webPlayerBackground(WebPlayerKind.AppleMusic),
        alignedOverlay = {
            AppleMusicPlayerView(appleMusicUrl, modifier, darkTheme, initialIndex, onSkipNext, onSkipPrev)
        },
    )
}

/**
 * TIDAL player overlay.
 */
@Deprecated(message = "Legacy UI — replaced by ui/designsystem. See FEAT-045.")
@Composable
fun TidalOverlay(
    title: String,
    track: Track2? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    index: Int = 0,
    onValue: (Int) -> Unit = {},
    onClick: () -> Unit = {},
) {
    // Arguments reach TidalPlayerView positionally, in the order title, modifier, enabled, index,
    // onValue, onClick. onDismiss is null and no closeRow is given, so the top bar holds only the
    // close button.
    ExternalPlayerOverlay(
        frameWidthDp = playerOverlaySize(smallOverlaySize).width,
        frameHeightDp = playerOverlaySize(smallOverlaySize).height,
        onClose = onClick,
        onDismiss = null,
        eqTint = webPlayerBackground(WebPlayerKind.Tidal),
        alignedOverlay = { TidalPlayerView(title, modifier, enabled, index, onValue, onClick) },
    )
}

/**
 * Reports the on-screen position of [content] to the current [FloatingPlayerState] on every
 * layout pass. Without a floating player state the content is shown as is.
 */
@Composable
private fun PlayerPositionReporter(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Read once per composition. A provider that switches between null and a state swaps which Box
    // is emitted, so the content's remembered state starts over.
    val floatingPlayerState = LocalFloatingPlayerState.current
    if (floatingPlayerState == null) {
        Box(modifier = modifier) {
            content()
        }
        return
    }

    // The reported position is rounded to whole pixels, so (12.6, 40.4) becomes (13, 40).
    Box(
        modifier = modifier.onGloballyPositioned { coordinates ->
            floatingPlayerState.updateAnchorPosition(coordinates.positionOnScreen().round())
        },
    ) {
        content()
    }
}

/**
 * Entrance animation for the player overlay, applied through a graphics layer.
 */
@Composable
private fun Modifier.playerEntrance(): Modifier {
    // When the skin flag is set, the overlay appears at full opacity with no offset.
    val affectsSurface = LocalSkinEnabled.current
    val floatingPosition = LocalFloatingPlayerState.current
    val unifiedActive = unifiedPlayerActive()
    // Computed once on first composition.
    val hasSavedPosition =
            remember { unifiedActive && (floatingPosition?.refCount ?: 0) > 0 }
    // Keyed on the state, so a new FloatingPlayerState runs RememberPlayerEffect again and each
    // instance the overlay sees gets one increment. Effects run after composition, so the refCount
    // read on first composition does not yet include this overlay's own increment.
    DisposableEffect(floatingPosition) { RememberPlayerEffect(floatingPosition, this) }
    // Starts fully shown when the local flag is set or a saved position exists,
    // otherwise animates from 0 to 1.
    val entrance =
            remember {
                // The initial value is chosen once. It is 1 when the skin flag is set or a saved
                // position exists, which leaves the later animateTo(1f) nothing to do. Otherwise
                // it is 0, and the overlay starts invisible.
                androidx.compose.animation.core.Animatable(if (affectsSurface || hasSavedPosition) {
                    1f
                } else 0f)
            }
    // Keyed on Unit, so the animation runs once each time the overlay enters composition and
    // recomposition does not restart it.
    LaunchedEffect(Unit) {
        entrance.animateTo(1f, tween(durationMillis = 300, easing = MotionTokens.Easings.standardEasing))
    }
    // The slide distance is overlayPadding in pixels, so 8dp at density 2.5 gives 20px.
    val offsetPx = with(LocalDensity.current) { overlayPadding.toPx() }
    // The layer block reads entrance.value, so each animation frame only redraws the layer rather
    // than recomposing.
    return this.graphicsLayer { ApplySlideFade(entrance, offsetPx, this) }
}

// Increments the player's reference count; the returned effect handles disposal.
private fun RememberPlayerEffect(player: FloatingPlayerState?, scope: DisposableEffectScope): DisposableEffectResult {
    // A null state leaves nothing to count, but OverlayRefCountEffect still receives the null.
    if (player != null) {
        player.refCount = player.refCount + 1
    }
    // DisposableEffect runs this result when its key changes or the overlay leaves composition.
    return OverlayRefCountEffect(player)
}

/**
 * At value v, alpha is v and translationY is (1 − v) × distance. With 20px and v = 0.25, the layer
 * is 25% opaque and 15px below its place, and the offset reaches 0px at v = 1.
 */
private fun ApplySlideFade(animatable: Animatable<Float, *>, distance: Float, scope: GraphicsLayerScope) {
    scope.alpha = animatable.value
    scope.translationY = (1f - animatable.value) * distance
}

/**
 * Moves [content] so that it lines up with the anchor position held by [floatingPlayerState].
 */
@Composable
private fun AnchoredPlayerBox(
    floatingPlayerState: FloatingPlayerState,
    content: @Composable () -> Unit,
) {
    // The box's own on-screen position, recorded after placement. It stays at zero until the first
    // report.
    var ownPosition by remember { mutableStateOf(IntOffset.Zero) }
    val anchorPosition = floatingPlayerState.anchorPosition
    val currentPosition = ownPosition

    // onGloballyPositioned sits outside offset in the chain, so it records the position before the
    // offset is applied. The offset then moves the content by anchor minus own position. For
    // example, anchor (100, 400) and own (20, 380) give an offset of (80, 20), which puts the
    // content's top-left at the anchor.
    Box(
        modifier = Modifier
            .onGloballyPositioned { coordinates ->
                ownPosition = coordinates.positionOnScreen().round()
            }
            .offset { anchorPosition - currentPosition },
    ) {
        content()
    }
}

@Composable
fun ExternalPlayerOverlay(
    track: Track2?,
    modifier: Modifier = Modifier,
    positionMs: Long = 0L,
    playerSize: DpSize? = null,
    revealLabel: String = "Web",
    waitsForProvider: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The web player's fade-in waits for its page (and, with a readiness protocol, the provider's
    // ready message); the reveal exists only while a track is set, one for each track.
    val reveal = if (track != null) rememberEmbeddedPlayerReveal(track.id, waitsForProvider, revealLabel) else null
    // Without a floating player state, nothing is attached and PlayerPositionReporter shows the
    // content unmoved.
    val floatingPlayerState = LocalFloatingPlayerState.current
    // remember without a key keeps one controller for the overlay's whole lifetime, even across
    // track changes. The attach and detach below therefore run again only when the floating player
    // state changes.
    val controller = remember { ExternalPlayerController() }

    // Registers the controller with the floating player while this overlay is shown
    DisposableEffect(floatingPlayerState, controller) {
        // When the key changes, the old effect's onDispose detaches from the old state before
        // attach runs on the new one.
        floatingPlayerState?.attach(controller)
        onDispose {
            floatingPlayerState?.detach(controller)
        }
    }

    PlayerPositionReporter(modifier = modifier.playerEntrance()) {
        // The track info is composed outside the CompositionLocalProvider below and receives the
        // controller as a parameter, not through LocalExternalPlayerController. With a null track
        // it is not drawn and the reveal is null.
        if (track != null) {
            ExternalPlayerTrackInfo(track, positionMs, controller)
        }
        // Both locals apply only to content. With no track the reveal local is null, so
        // ExternalPlayerChromeAboveDialog's loading flag stays false.
        CompositionLocalProvider(LocalExternalPlayerController provides controller, LocalEmbeddedPlayerReveal provides reveal) {
            // A given playerSize centres a box of exactly that size in all the available space.
            // Otherwise the content lays itself out.
            if (playerSize != null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(modifier = Modifier.size(playerSize)) {
                        content()
                    }
                }
            } else {
                content()
            }
        }
    }
}

/**
 * Provides a composable that renders the player header/action bar in place of the default
 * dark bar; when null, the default bar is used.
 */
val LocalSpotifyActions =
    staticCompositionLocalOf<(@Composable (onClose: () -> Unit, actions: (@Composable RowScope.() -> Unit)?) -> Unit)?> {
        // With the null default, PlayerTopBar draws its own black bar, FilePlayerOverlay uses the
        // mini player unless the unified player is active, and SpotifyConnectBarActions shows its
        // device button.
        null
    }

/** Player container: a top action bar above a fixed-size content box. */
@Deprecated(message = "Legacy UI — replaced by ui/designsystem. See FEAT-045.")
@Composable
fun ExternalPlayerContainer(
    width: Dp,
    height: Dp,
    onClick: () -> Unit,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
    backgroundColor: Color,
) {
    // Only the top corners are rounded, and clipping the whole column keeps the bar and the
    // content inside that shape.
    val containerShape = RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)
    val containerModifier =
        Modifier
            .width(width)
            .clip(containerShape)
            .testTag("player:external-overlay")

    // Pointer blocking is on for every non-desktop platform, and on desktop only in the compact
    // shell.
    val blockPointer =
        !isDesktop() ||
            LocalShellChrome.current == ShellChrome.Compact

    // With blocking on, the column's handler consumes each change in the default Main pass, after
    // its children have handled it, so enclosing layouts that respect consumption ignore touches
    // on the player. The width is fixed, and the height is the accessory and bar plus the content
    // box.
    Column(
        modifier = blockPointerInput(containerModifier, blockPointer),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        // An optional accessory, drawn above the top bar when the local provides one.
        LocalFloatingPlayerAccessory.current?.invoke()
        PlayerTopBar(onClick, actions)
        // The content box is exactly width by height and the background fills it, so a transparent
        // colour leaves the box unpainted.
        Box(
            modifier =
                Modifier
                    .size(width = width, height = height)
                    .background(backgroundColor),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

@Composable
fun ExternalPlayerChromeAboveDialog(
    width: Dp,
    height: Dp,
    backgroundColor: Color,
    track: Track2?,
    blockPointer: Boolean,
    onClick: () -> Unit,
) {
    // The reveal local set by the enclosing ExternalPlayerOverlay. It is null outside one, or when
    // that overlay had no track.
    val dragState = LocalEmbeddedPlayerReveal.current
    // True only while a track is set and its reveal exists but has not finished. The next call
    // passes it positionally as showLoadingCard, and blockPointer becomes showCircularNav.
    val playerRevealed = track != null && dragState != null && !dragState.revealed

    AboveDialogHost {
        ExternalPlayerChrome(width, height, onClick, blockPointer, playerRevealed, backgroundColor, track, dragState)
    }
}

@Composable
private fun PlayerTopBar(
    onClick: () -> Unit,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    // Defer to a provided implementation when one is set.
    val spotify = LocalSpotifyActions.current
    // A provided bar replaces the whole default bar, including the close button. It receives
    // onClick and the optional actions so it can place them itself.
    if (spotify != null) {
        spotify(onClick, actions)
        return
    }
    val topBarShape = RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)
    // Black background, clipped to the same top-rounded shape as the container. With no actions,
    // Arrangement.End leaves the close button alone at the right.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(topBarShape)
                .background(Color.Black)
                .playerDragHandle(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (actions != null) {
            // Leading action slot; weight without fill lets it take only the width it needs
            // up to the space left beside the close button.
            Row(
                modifier = Modifier.weight(1f, fill = false).padding(start = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                actions()
            }
        }
        // Pushed to the right edge by the Arrangement.End above.
        PlayerCloseButton(onClick, Modifier.size(28.dp), 6.dp)
        // One dp of trailing space after the 28dp close button.
        Spacer(Modifier.width(1.dp))
    }
}

// Close button that sits in the player and invokes the supplied action.
@Composable
private fun PlayerCloseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    padding: Dp = 0.dp
) {
    // Tapping anywhere in the box calls onClick without a ripple, and the hand cursor shows on
    // platforms with hover.
    Box(
        modifier = modifier
            .clickableNoIndication { onClick() }
            .pointerHoverIcon(PointerIcon.Hand),
        contentAlignment = Alignment.Center
    ) {
        // The padding shrinks the glyph inside the fixed box: a 28dp box with 6dp padding leaves
        // at most 16dp for the icon.
        Icon(
            imageVector = PhosphorIcons.Bold.X,
            contentDescription = "Close",
            modifier = Modifier.padding(padding),
            tint = Color.White
        )
    }
}

/**
 * The mini player overlay: cover, titles, close button, loading spinner and a seekable
 * progress bar.
 */
@Composable
private fun MiniPlayerOverlay(
    playerState: PlayerUiState,
    onPlayPause: () -> Unit,
    onClose: () -> Unit,
    onSeek: (Float) -> Unit,
) {
    val shape = CornerShapes.largeShape
    val isCompactShell =
        ShellChromeLocals.current == ShellChrome.Compact
    val hasHover = supportsHover
    val hoverEnabled = !hasHover || isCompactShell
    // Set to true and false by the hover callbacks on the card below.
    val overlayVisible = remember { mutableStateOf(false) }
    val overlayVisibleState by overlayVisible
    // The arguments map to hideOverlay = hasHover, pinned = isCompactShell and forced = hovering.
    // The controls are therefore always visible without hover support or in the compact shell, and
    // otherwise only while the pointer is over the card.
    val hoverVisible = isOverlayVisible(hasHover, isCompactShell, overlayVisibleState)
    // The scrim is dark (0.9) whenever the controls show or there is no cover, and light (0.2)
    // over a cover at rest, so the artwork stays visible.
    val backgroundAlpha = when {
        hoverVisible -> 0.9f
        playerState.cover == null -> 0.9f
        else -> 0.2f
    }

    // A 200dp square. Drag handling and hover tracking cover the whole card.
    Box(
        modifier = Modifier
            .size(200.dp)
            .outlineModifier(ShadowStyles.elevatedShadow, shape)
            .clip(shape)
            .background(Color.Black)
            .testTag("player:file-overlay")
            .playerDragHandle()
            .let { onHoverChanged(it, onEnter = { overlayVisible.value = true }, onExit = { overlayVisible.value = false }) },
        contentAlignment = Alignment.Center,
    ) {
        CoverImage(playerState.cover)
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = backgroundAlpha)),
        )

        // The source badge shows only at rest. requireNotNull throws IllegalArgumentException if
        // no Bandcamp icon exists for the default appearance.
        if (playerState.isBandcamp && !hoverVisible) {
            Image(
                painter = rememberSourceIconPainter(
                    requireNotNull(
                        SourceIcons.sourceIcon(SourceKind.Bandcamp, TangleSourceIconAppearance.Default),
                    ),
                ),
                contentDescription = "Bandcamp",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(SpacingScale.space12)
                    .size(24.dp)
                    .alpha(0.5f),
                colorFilter = ColorFilter.tint(Color.White),
            )
        }

        // The titles show when hovered or when there is no cover, so a card without artwork always
        // carries its text.
        AnimatedVisibility(
            visible = hoverVisible || playerState.cover == null,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            MiniPlayerTitles(playerState, this)
        }
        // The close button shows only while hover-visible, which is always the case without hover
        // support.
        AnimatedVisibility(
            visible = hoverVisible,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            MiniPlayerCloseButton(onClose, this)
        }

        // The spinner is centred over everything drawn before it.
        if (playerState.loading) {
            Box(
                modifier = Modifier.matchParentSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
        }

        // The whole control row waits for a positive duration and for loading to end.
        if (playerState.durationMillis > 0 && !playerState.loading) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = if (playerState.playing) {
                        PhosphorIcons.Fill.Pause
                    } else {
                        PhosphorIcons.Fill.Play
                    },
                    contentDescription = "Play/Pause",
                    modifier = Modifier
                        .size(18.dp)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickableNoIndication(onClick = { onPlayPause() }).padding(end = SpacingScale.space8),
                    tint = Color.White,
                )

                // The ratio is clamped to 0..1: 45 000 of 180 000 ms gives 0.25, and a position
                // past the end, such as 200 000, gives 1.
                val progress = if (playerState.durationMillis > 0) {
                    (playerState.progressMillis.toFloat() / playerState.durationMillis)
                        .coerceIn(0f, 1f)
                } else {
                    0f
                }
                // These three states are remembered inside the row's conditional block, so they
                // reset whenever the row leaves composition, for example while loading. The width
                // starts at 1 until onSizeChanged reports the real bar width.
                val boxWidthPx = remember { mutableStateOf(1) }
                val hoverSeek = remember { mutableStateOf<String?>(null) }
                val hoverXDp = remember { mutableStateOf(0.dp) }
                val density = LocalDensity.current
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(20.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Tap seeking uses the bar's own pointer-input size, so a tap at 75px on a
                    // 300px bar seeks to 0.25. Keying on durationMillis restarts the tap detector
                    // when the duration changes.
                    ProgressBar(
                        progress = progress,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .onSizeChanged { size -> boxWidthPx.value = size.width }
                            .pointerHoverIcon(PointerIcon.Hand)
                            .pointerInput(playerState.durationMillis) {
                                detectTapGestures { offset ->
                                    onSeek((offset.x / size.width).coerceIn(0f, 1f))
                                }
                            }
                            .pointerInput(
                                playerState.durationMillis,
                                boxWidthPx.value,
                            ) {
                                // Manual pointer loop over the bar; drives the hover badge state.
                                awaitPointerEventScope {
                                    // Restarted when the duration or the measured width changes,
                                    // so the loop works from the current width. The badge below
                                    // reads the same hoverSeek and hoverXDp states it is given.
                                    seekDragLoop(playerState, density, boxWidthPx, hoverSeek, hoverXDp)
                                }
                            },
                    )
                    // Visible while a hover label is set. It is aligned to the top-left of the
                    // 20dp box, so the badge's x offset is measured from the bar's left edge.
                    androidx.compose.animation.AnimatedVisibility(
                        visible = hoverSeek.value != null,
                        modifier = Modifier.align(Alignment.TopStart),
                        enter = fadeIn(),
                        exit = fadeOut(),
                    ) {
                        MiniPlayerBadge(hoverSeek, hoverXDp, this)
                    }
                }
            }
        }
    }
}

@Composable
private fun ProgressBar(
    progress: Float,
    modifier: Modifier,
) {
    // Two boxes stacked at TopStart: the full-width track, then the white fill.
    // fillMaxWidth(progress) fills that fraction of the width, so 0.25 on a 240px bar fills 60px
    // and 0 draws no fill.
    Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart,
    ) {
        // Track
        Box(
                Modifier.matchParentSize()
                        .background(DesignColors.ContrastTheme.ContrastPrimary.tone8)
        )
        // Filled portion
        Box(
                Modifier.fillMaxHeight()
                        .fillMaxWidth(progress)
                        .background(Color.White)
        )
    }
}

@Composable
private fun CoverImage(item: ImageItem?) {
    // A null cover still emits a full-size empty box, so the layout keeps the same slot.
    if (item == null) {
        Box(Modifier.fillMaxSize())
    } else {
        RemoteOrFileImage(
                item = item,
                modifier = Modifier.fillMaxSize(),
                scale = ContentScale.Crop,
        )
    }
}

/**
 * Consumes pointer input when [blocked] is true; otherwise returns [modifier] unchanged.
 */
private fun blockPointerInput(modifier: Modifier, blocked: Boolean): Modifier =
        if (blocked) modifier.pointerInput(Unit) {
            // The loop runs until the pointerInput coroutine is cancelled when the modifier leaves
            // composition. Keyed on Unit, it never restarts.
            awaitPointerEventScope {
                while (true) {
                    // Every change in each event is consumed, including presses, moves and
                    // releases.
                    awaitPointerEvent().changes.forEach { it.consume() }
                }
            }
        } else modifier

/**
 * Returns true when forced or pinned, or when the overlay is not hidden.
 */
fun isOverlayVisible(hideOverlay: Boolean, pinned: Boolean, forced: Boolean): Boolean =
        forced || pinned || !hideOverlay

@Composable
private fun ExternalPlayerChromeAboveDialog(
    showLoadingCard: Boolean,
    loadingTrack: Track2?,
    tint: Color,
    containerReveal: EmbeddedPlayerReveal?
) {
    // Both conditions are needed because the loading card draws for a specific track, so a pending
    // reveal without a track shows nothing.
    if (showLoadingCard && loadingTrack != null) {
        ExternalPlayerLoadingCard(
            loadingTrack,
            tint,
            containerReveal
        )
    }
}

@Composable
private fun ExternalPlayerChrome(
    frameWidthDp: Dp,
    frameHeightDp: Dp,
    onClose: () -> Unit,
    showCircularNav: Boolean,
    showLoadingCard: Boolean,
    tint: Color,
    loadingTrack: Track2?,
    containerReveal: EmbeddedPlayerReveal?
) {
    // In this positional call, showCircularNav selects the alternative action row, and the content
    // slot always holds the loading-card wrapper, which may draw nothing. The frame is filled with
    // tint while loading or in the unified player, and is transparent otherwise.
    ExternalPlayerContainer(
        frameWidthDp,
        frameHeightDp,
        onClose,
        if (showCircularNav) PlayerOverlaySingletons.overlayRowContentAlt else null,
        {
            ExternalPlayerChromeAboveDialog(
                showLoadingCard = showLoadingCard,
                loadingTrack = loadingTrack,
                tint = tint,
                containerReveal = containerReveal
            )
        },
        if (showLoadingCard || unifiedPlayerActive()) {
            tint
        } else {
            Color.Transparent
        }
    )
}

@Composable
private fun MiniPlayerTitles(playerState: PlayerUiState, scope: AnimatedVisibilityScope) {
    Column(
        modifier = Modifier.fillMaxSize().padding(SpacingScale.space12),
        verticalArrangement = Arrangement.spacedBy(SpacingScale.space8),
        horizontalAlignment = Alignment.Start
    ) {
        // Blank means empty or whitespace only, so a title of two spaces shows "Untitled".
        val displayTitle = if (playerState.title.isBlank()) "Untitled" else playerState.title
        Text(
            text = displayTitle,
            color = Color.White,
            maxLines = 3,
            style = TangleDesignSystem.typography.title
        )
        // The artist line is skipped entirely when blank, so the column then holds only the title.
        if (playerState.artist.isNotBlank()) {
            Text(
                text = "by ${playerState.artist}",
                color = Color.White,
                maxLines = 3,
                style = TangleDesignSystem.typography.caption
            )
        }
    }
}

@Composable
private fun MiniPlayerCloseButton(
    onClose: () -> Unit,
    scope: AnimatedVisibilityScope
) {
    // A TopStart box filling the card. The button aligns itself to TopEnd within it.
    Box(modifier  = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // 24dp with hover support and 40dp on touch-only platforms. With no padding the icon keeps
        // its default size inside.
        PlayerCloseButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(SpacingScale.space8)
                .size(if (supportsHover) 24.dp else 40.dp)
        )
    }
}

@Composable
private fun MiniPlayerLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(4.dp),
        color = Color.White,
        style = TangleDesignSystem.typography.caption
    )
}

@Composable
private fun MiniPlayerBadge(state: MutableState<String?>, distance: MutableState<Dp>, scope: AnimatedVisibilityScope) {
    // Reads the label state. When it turns null the content becomes empty at once, so the fade-out
    // has nothing visible to animate.
    state.value?.let { text ->
        val shape = RoundedCornerShape(4.dp)
        // The badge sits 20dp left of the hover x and 24dp above the top of the 20dp bar box, so a
        // hover at 100dp puts its left edge at 80dp.
        Surface(
            modifier = Modifier.offset(
                x = distance.value - 20.dp,
                y = (-24).dp
            ).outlineModifier(ShadowStyles.elevatedShadow),
            shape = shape,
            color = DesignColors.ContrastTheme.ContrastPrimary.tone3
        ) {
            MiniPlayerLabel(text)
        }
    }
}

@Composable
private fun RowScope.SpotifyConnectBarActions(model: DevicePickerModel) {
    // Collected as state, so the button appears and disappears with the model's attached flag.
    val uiState by model.state.collectAsState()
    // Either early return leaves the action slot empty.
    if (!uiState.attached) return
    // Externally provided actions replace the built-in device button.
    if (LocalSpotifyActions.current != null) return
    // Tapping opens the device picker without a ripple.
    Box(
            modifier = Modifier.size(28.dp)
                    .clickableNoIndication { model.openPicker() }
                    .pointerHoverIcon(PointerIcon.Hand)
                    .testTag("ui-shell:shell:mobile-player:devices"),
            contentAlignment = Alignment.Center,
    ) {
        Icon(
                imageVector = AppIcons.devices(),
                contentDescription = "Play on another device",
                modifier = Modifier.size(16.dp),
                tint = Color.White,
        )
    }
}

@Composable
private fun ExternalPlayerOverlay(
    frameWidthDp: Dp,
    frameHeightDp: Dp,
    onClose: () -> Unit,
    onDismiss: (() -> Unit)?,
    closeRow: @Composable (RowScope.() -> Unit)? = null,
    alignedOverlay: @Composable () -> Unit,
    eqTint: Color
) {
    // Action row precedence: an explicit closeRow wins. Otherwise a non-null onDismiss selects
    // PlayerOverlaySingletons.overlayRowContent, and with neither the bar holds only the close
    // button. The Spotify overlay with no picker model but with a dismiss handler therefore gets
    // the default row.
    ExternalPlayerContainer(
        width = frameWidthDp,
        height = frameHeightDp,
        onClick = onClose,
        // Falls back to the default close row when a dismiss handler is present
        actions = closeRow ?: if (onDismiss != null) PlayerOverlaySingletons.overlayRowContent else null,
        content = alignedOverlay,
        backgroundColor = eqTint
    )
}

/**
 * Calls the action directly and returns its Unit result.
 */
private fun InvokeAction(action: () -> Unit) = action()

/**
 * Sets the flag to true.
 */
private fun ShowOverlay(state: MutableState<Boolean>) { state.value = true }

/**
 * Sets the flag to false.
 */
private fun HideOverlay(state: MutableState<Boolean>) { state.value = false }

private fun InvokeCallback(callback: () -> Unit) = callback()

/**
 * Stores only the width in pixels and drops the height.
 */
private fun UpdateWidthState(state: MutableState<Int>, size: IntSize) { state.value = size.width }

/**
 * Opens the device picker on the given model.
 */
private fun ReleaseItem(item: DevicePickerModel) = item.openPicker()

/**
 * Returns the current value. Reading it during composition subscribes the caller to later changes.
 */
fun ReadWidth(state: MutableState<Int>) =
    state.value

/**
 * A null text clears the label.
 */
fun WriteLabel(state: MutableState<String?>, text: String?) { state.value = text }

/**
 * Passes the raw millisecond count straight to formatTime.
 */
fun FormatDuration(millis: Long) =
    formatTime(millis)

/**
 * Stores the offset as given, without clamping.
 */
fun WriteOffset(state: MutableState<Dp>, offset: Dp) { state.value = offset }
