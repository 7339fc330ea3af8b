/*
 * Builds a full-screen now-playing player for phones from a MobilePlayerUiState snapshot and a set
 * of callbacks. MobilePlayerScreen stacks the body above an optional footer. The body works out
 * whether there is anything to show and passes it, with the design tokens, to
 * MobilePlayerBoxContent, which stacks the header above a constrained area. That area is drawn by
 * MobilePlayerBodyConstraints as either an empty state or a scrolling column of artwork, title
 * row, seek bar and transport controls, with the caller's content below it.
 * rememberRunningProgressMillis moves the shown position forward between reports. A local drag
 * value overrides it while the user seeks, and a pinned summary row slides in once the chrome has
 * scrolled almost out of view.
 */
package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.IntSize
import androidx.compose.runtime.MutableIntState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.CompositionFlags
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.modifiers.tangleIconClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.Palettes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.tokens.LocalIsDark
import com.velnoro.app.ui.shell.compact.library.LibraryColors
import com.velnoro.player.ui.components.defaultBackground
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.launch
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.draw.BlurredEdgeTreatment
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.ui.designsystem.components.tangleSpinner
import com.velnoro.music.ui.designsystem.icons.SourceIcons
import com.velnoro.music.ui.designsystem.icons.SourceKindMapper
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.rememberSourceIconPainter
import com.velnoro.p3.ui.designsystem.modifiers.InteractionModifiers
import com.velnoro.p3.ui.shell.compact.refresh.TangleMarkGlyph
import com.velnoro.app.ui.shell.library.LibraryTrackArtwork
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.progressSemantics
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.input.pointer.pointerInput
import com.velnoro.p3.ui.designsystem.components.TangleProgressBar
import com.velnoro.p3.ui.designsystem.components.TangleProgressBarSize
import kotlinx.coroutines.delay
import com.velnoro.p3.ui.designsystem.Tokens
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import com.velnoro.p3.ui.designsystem.tokens.Dimens
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription

/**
 * Entry point for the player screen. The body takes all height not used by the footer, and every
 * callback and slot is passed through unchanged except the footer, which is drawn here.
 */
@Composable
public fun MobilePlayerScreen(
  state: MobilePlayerUiState,
  onClose: () -> Unit,
  onSeek: (Float) -> Unit,
  onPlayPause: () -> Unit,
  modifier: Modifier = Modifier,
  onPrevious: () -> Unit = {},
  onNext: () -> Unit = {},
  badgeCount: Int = 0,
  onQueue: () -> Unit = {},
  header: (@Composable () -> Unit)? = null,
  onDevices: () -> Unit = {},
  content: (@Composable () -> Unit)? = {},
  footer: (@Composable () -> Unit)? = null,
  onDismiss: (() -> Unit)? = null,
  onShowInspector: (() -> Unit)? = null,
) {
  Column(
    modifier = modifier.fillMaxSize().testTag("ui-shell:shell:mobile-player"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // weight(1f) lets the footer take its natural height and gives the body the rest of the
    // column.
    MobilePlayerBody(
      state = state,
      onClose = onClose,
      onSeek = onSeek,
      onPlayPause = onPlayPause,
      onPrevious = onPrevious,
      onNext = onNext,
      badgeCount = badgeCount,
      onQueue = onQueue,
      header = header,
      onDevices = onDevices,
      content = content,
      onDismiss = onDismiss,
      onShowInspector = onShowInspector,
      modifier = Modifier.weight(1f),
    )
    // The footer is emitted after the body, so it sits below the body in this column.
    footer?.invoke()
  }
}

/**
 * Computes the blank flag and reads spacing, radii, density and the reduced-motion preference
 * once, then hands them to MobilePlayerBoxContent inside a BoxWithConstraints.
 */
@Composable
private fun MobilePlayerBody(
  state: MobilePlayerUiState,
  onClose: () -> Unit,
  onSeek: (Float) -> Unit,
  onPlayPause: () -> Unit,
  onPrevious: () -> Unit,
  onNext: () -> Unit,
  badgeCount: Int,
  onQueue: () -> Unit,
  header: (@Composable () -> Unit)?,
  onDevices: () -> Unit,
  content: (@Composable () -> Unit)?,
  onDismiss: (() -> Unit)?,
  onShowInspector: (() -> Unit)?,
  modifier: Modifier,
) {
  // Nothing to show yet: no track title and no embed viewport.
  val isBlank = state.title.isBlank() && !state.showEmbedViewport
  val spacing = TangleDesignSystem.spacing
  val radii = TangleDesignSystem.radii
  val density = LocalDensity.current
  // This is the reduced-motion preference; it reaches MobilePlayerBodyConstraints as its
  // reduceMotion argument and picks the shorter fade-only transitions for the pinned row.
  val isDark = CompositionFlags.prefersReducedMotion.current
  BoxWithConstraints(modifier = modifier.fillMaxSize()) {
    MobilePlayerBoxContent(
      isBlank,
      state,
      spacing,
      onQueue,
      badgeCount,
      density,
      isDark,
      header,
      radii,
      onDismiss,
      onSeek,
      onClose,
      onPrevious,
      onNext,
      onDevices,
      onPlayPause,
      content,
      onShowInspector,
      this,
    )
  }
}

/**
 * Sizes the embed viewport. A null height fills the parent; otherwise the height is capped at
 * maxHeight, which is read as dp. For example, a 400dp viewport in a 280dp artwork square becomes
 * 280dp tall.
 */
private fun viewportHeightModifier(
  viewport: MobileEmbedViewport,
  maxHeight: Float,
): Modifier {
  val h = viewport.height
  if (h == null) return Modifier.fillMaxSize()
  return Modifier.height(minOf(h.value, maxHeight).dp)
}

/**
 * Subtracted from the available height when sizing the artwork, so this much height stays for the
 * title, progress and controls below it.
 */
private val PlayerMaxHeight: Dp = 370.dp

/**
 * Tint of the Tangle mark drawn on the blurred backdrop when there is no cover.
 */
private val BackgroundColor: Color = Color(4280955974L)
private val PaddingSmall: Dp = 24.dp
private val ArtworkMaxWidth: Dp = 280.dp
private val ArtworkMinHeight: Dp = 200.dp
private val PaddingMedium: Dp = 24.dp
/**
 * Fixed title row height: 28dp title plus 22dp artist plus 18dp status line adds up to exactly
 * 68dp.
 */
private val ControlsRowHeight: Dp = 68.dp
/**
 * Used as the height of the status line under the artist.
 */
private val IconSpacing: Dp = 18.dp
/**
 * Used as the blur radius of the backdrop cover.
 */
private val IconSize: Dp = 18.dp
private val ButtonSize: Dp = 48.dp
/**
 * Touch target of the previous and next buttons, and the size of the spacers that stand in for
 * them when there is no queue.
 */
private val ButtonTouchTarget: Dp = 56.dp
private val ButtonHeight: Dp = 56.dp
/**
 * Used as the height of the seek bar's touch area.
 */
private val ControlSpacing: Dp = 32.dp
/**
 * Used as the diameter of the round play and pause button.
 */
private val ProgressBarHeight: Dp = 72.dp
private val CoverArtSize = 320.dp

/**
 * Previous or next button: a 56dp circular touch target with a 28dp icon. It is dimmed to 40%
 * opacity and stops taking clicks when disabled.
 */
@Composable
private fun MobilePlayerSkipButton(
    vector: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val clipForRipple = CircleShape
    // Clipping to a circle before the clickable keeps the ripple round. The label goes on the box
    // and the icon gets a null description, so the button is read out only once.
    val tangleIconClickable = (
        Modifier.size(ButtonTouchTarget).alpha(if (enabled) 1.0f else 0.4f).clip(clipForRipple)
            .tangleIconClickable(
                enabled = enabled,
                onClick = onClick
            )
        )
    Box(
        modifier = (
            tangleIconClickable.semantics { contentDescription = label }
            ),
        contentAlignment = Alignment.Center
    ) {
        TangleIcon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = Palettes.NeutralScale.tone1
        )
    }
}

/**
 * Compact now-playing row shown at the top once the chrome has scrolled away. Tapping the row runs
 * onClick, and the optional play button runs onPlayPause.
 */
@Composable
private fun MobilePlayerPinnedRow(
    state: MobilePlayerUiState,
    progressMillis: Long,
    durationMillis: Long,
    onPlayPause: () -> Unit,
    onClick: () -> Unit
) {
    // With 65 s played of 200 s this gives "01:05 / 03:20".
    val timeText = formatTime(millis = progressMillis) + " / " + formatTime(millis = durationMillis)
    // A blank artist is filtered out, so only the time remains and no separator is left dangling.
    val trackDescription = listOf(state.artist, timeText).filter { it.isNotBlank() }.joinToString(separator = " · ")
    val modifier = (
        Modifier.fillMaxWidth().heightIn(min = ButtonHeight)
            .background(color = DesignColors.ContrastTheme.ContrastPrimary.tone1)
            .drawBehind {
                // Thin divider along the bottom edge.
                val width = size.width
                val height = size.height
                // With a stroke width of zero the line sits exactly on the bottom edge; Compose
                // draws a zero-width line as a hairline.
                var strokeWidth = 0.dp.toPx()
                var lineY = height - strokeWidth
                drawLine(
                    color = DesignColors.ContrastTheme.ContrastPrimary.tone6,
                    start = Offset(x = 0.0f, y = lineY),
                    end = Offset(x = width, y = lineY),
                    strokeWidth = strokeWidth
                )
            }
        )
    // The whole row, background included, is the click target; padding is added after the
    // clickable, so it lies inside the tappable area.
    val tangleIconClickable = modifier.tangleClickable(
        role = Role.Button,
        onClick = onClick
    )
    Row(
        modifier = (
            tangleIconClickable
                .padding(
                    start = TangleDesignSystem.spacing.horizontal,
                    top = 4.dp,
                    end = TangleDesignSystem.spacing.horizontal,
                    bottom = 4.dp
                )
                .testTag(tag = "compact-full-player-pinned-now-playing")
            ),
        horizontalArrangement = Arrangement.spacedBy(space = TangleDesignSystem.spacing.gap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 40dp thumbnail with 4dp corners and a 20dp placeholder icon when there is no cover.
        MobilePlayerArtwork(
            item = state.cover,
            artworkSize = 40.dp,
            cornerRadius = 4.dp,
            iconSize = TangleIconSize.Icon20
        )
        Column(modifier = Modifier.weight(weight = 1.0f)) {
            val primaryNormal = TangleDesignSystem.typography.body
            val typography = primaryNormal.copy(fontSize = 14.sp, lineHeight = 20.sp)
            TangleText(
                text = state.title,
                style = typography,
                color = Palettes.NeutralScale.tone1,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            val secondaryNormal = TangleDesignSystem.typography.caption
            val typography2 = secondaryNormal.copy(fontSize = 12.sp, lineHeight = 16.sp)
            TangleText(
                text = trackDescription,
                style = typography2,
                color = Palettes.NeutralScale.tone5,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Same blank test as in MobilePlayerBody; the button is also hidden while the controls
        // live in the embed or the track is loading.
        if (!((state.title.isBlank() && !state.showEmbedViewport) || state.controlsInEmbed || state.isLoading)) {
            val isPlaying = state.isPlaying
            val iPlayerIcons = PlayerIcons
            val vector = if (isPlaying) iPlayerIcons.pauseOutline else iPlayerIcons.playOutline
            val label = if (isPlaying) "Pause" else "Play"
            MobilePlayerIconButton(
                icon = vector,
                contentDescription = label,
                onClick = onPlayPause,
                testTag = "mobile-player:pinned-play-pause",
                tint = Palettes.NeutralScale.tone1
            )
        }
    }
}

/**
 * Shown instead of the player when there is nothing to play. The go-to-library button runs
 * onGoToLibrary.
 */
@Composable
private fun MobilePlayerEmptyState(
    message: String,
    peekHeight: Dp,
    artworkSize: Dp,
    onGoToLibrary: () -> Unit,
) {
    val sp = TangleDesignSystem.spacing
    // The minimum height is the full available height, so short content is centered vertically,
    // and vertical scrolling takes over when the content is taller.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .heightIn(min = peekHeight)
            .padding(horizontal = sp.space16, vertical = sp.space12)
            .testTag("ui-shell:shell:mobile-player:empty-state"),
        verticalArrangement = Arrangement.spacedBy(sp.space4, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Artwork placeholder with no track.
        MobilePlayerArtwork(null, artworkSize)
        Spacer(modifier = Modifier.height(sp.space12))
        TangleText(
            text = message,
            style = TangleDesignSystem.typography.title,
            color = LibraryColors.textPrimary,
            maxLines = 2,
        )
        TangleText(
            text = "Tap a track's artwork anywhere in Tangle to play it here.",
            style = TangleDesignSystem.typography.caption,
            color = LibraryColors.textSecondary,
            maxLines = 2,
        )
        TangleButton(
            text = "Go to Library",
            onClick = onGoToLibrary,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
            size = TangleButtonSize.Small,
            modifier = Modifier
                .padding(top = sp.space8)
                .testTag("ui-shell:shell:mobile-player:go-to-library"),
            leadingIcon = null,
            trailingIcon = null,
        )
    }
}

/** Resolve which [SourceKind] icon tells the user where this track is coming from. */
private fun resolveSourceKind(uiState: MobilePlayerUiState): SourceKind? = when {
    // An explicit artworkSource wins over the Bandcamp flag; with neither set no badge is drawn.
    uiState.artworkSource != null -> uiState.artworkSource
    uiState.isBandcamp -> SourceKind.Bandcamp
    else -> null
}

/**
 * Loading cover for the embed slot. It is not shown while the controls are in the embed.
 * Otherwise it stays until the track has finished loading or reported an error, and it
 * comes back whenever the track changes.
 */
@Composable
private fun BoxScope.MobileEmbedLoadingCover(uiState: MobilePlayerUiState) {
    // Nothing is drawn when the controls are in the embed, so the cover never hides them.
    if (uiState.controlsInEmbed) return
    // The dismissed flag is reset whenever the track changes.
    val coverTrackKey = uiState.title to uiState.artist
    // Keying remember on the title and artist pair creates a fresh false flag for each new track,
    // which brings the cover back.
    var coverDismissed by remember(coverTrackKey) { mutableStateOf(false) }
    val trackChanged = uiState.isLoading
    val trackError = uiState.errorMessage
    // Runs again when the track, the loading flag or the error changes; once loading has ended or
    // an error is present the cover is dismissed and stays dismissed for that track.
    LaunchedEffect(coverTrackKey, trackChanged, trackError) {
        if (!uiState.isLoading || uiState.errorMessage != null) {
            coverDismissed = true
        }
    }
    val isDark = LocalIsDark.current
    val shouldShow = !coverDismissed
    // In dark theme the cover appears and disappears at once; otherwise it fades over 200ms.
    val blurDuration = if (isDark) 0 else 200
    AnimatedVisibility(
        visible = shouldShow,
        modifier = Modifier.matchParentSize(),
        enter = fadeIn(tween(blurDuration)),
        exit = fadeOut(tween(blurDuration)),
    ) {
        // Passing the AnimatedVisibilityScope calls the two-argument overload that draws the cover
        // itself.
        MobileEmbedLoadingCover(uiState, this)
    }
}

/**
 * Square cover of artworkSize with rounded corners and an optional source badge in the top-right
 * corner. The content branch is picked by whether there is an item and whether the blurred style
 * is asked for.
 */
@Composable
private fun MobilePlayerArtwork(
    item: ImageItem?,
    artworkSize: Dp,
    sourceKind: SourceKind? = null,
    cornerRadius: Dp = TangleDesignSystem.radii.card,
    iconSize: TangleIconSize = TangleIconSize.Icon32,
    blurred: Boolean = false,
) {
    // The cover is always a square of the parent-given artworkSize.
    Box(
        modifier = Modifier
            .size(artworkSize)
            .clip(RoundedCornerShape(cornerRadius))
            // The blurred backdrop gets the brand fill; everything else the
            // flat contrast surface.
            .background(if (blurred) Palettes.PrimaryScale.tone9 else Palettes.NeutralScale.tone10)
            .testTag("ui-shell:shell:mobile-player:artwork"),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // The backdrop copy is scaled up 15% so the blurred, softened edges fall outside the
            // clipped square.
            item != null && blurred -> {
                // Backdrop cover: a blurred, cropped copy fills the square and
                // is dimmed; a sharp copy on top is fitted inside the square,
                // centered, so nothing is cut off at any ratio.
                LibraryTrackArtwork(
                    item = item,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(motionGraphicsPressScale())
                        .blur(IconSize, BlurredEdgeTreatment.Rectangle)
                        .testTag("mobile-player:art-backdrop"),
                    contentScale = ContentScale.Crop,
                )
                // A 45% black layer between the two copies keeps the sharp cover readable against
                // the blurred one.
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))
                LibraryTrackArtwork(
                    item = item,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            item != null -> LibraryTrackArtwork(
                item = item,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // For a 280dp square the mark is 280 × 12/35 = 96dp.
            blurred -> {
                // No cover: the Tangle mark on the brand-purple backdrop.
                TangleMarkGlyph(
                    0f,
                    modifier = Modifier
                        .size(artworkSize * (12f / 35f))
                        .testTag("mobile-player:no-art-mark"),
                    color = BackgroundColor,
                )
            }
            else -> TangleIcon(
                icon = AppIcons.musicNotes(),
                contentDescription = null,
                size = iconSize,
                tint = Palettes.NeutralScale.tone6,
            )
        }
        // Drawn last so the badge sits above every artwork branch.
        if (sourceKind != null) {
            MobilePlayerSourceBadge(sourceKind = sourceKind)
        }
    }
}

@Composable
private fun BoxScope.MobilePlayerSourceBadge(sourceKind: SourceKind) {
    // Returns without drawing anything when no icon resource exists for this source kind.
    val iconRes = SourceIcons.sourceIcon(
        kind = sourceKind,
        appearance = TangleSourceIconAppearance.Default,
    ) ?: return
    val iconPainter = rememberSourceIconPainter(iconRes)
    // The badge is an Image with its own description, so screen readers announce the source.
    val label = "Streaming from ${SourceKindMapper.label(sourceKind)}"
    Image(
        painter = iconPainter,
        contentDescription = label,
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(TangleDesignSystem.spacing.inset)
            .size(24.dp)
            .alpha(0.5f)
            .testTag("mobile-player:source-badge"),
        colorFilter = ColorFilter.tint(Color.White),
    )
}

/**
 * Round play and pause button of the primary color. While loading it shows a spinner and ignores
 * clicks, but keeps full opacity, because the alpha follows only enabled.
 */
@Composable
private fun MobilePlayerPlayButton(
    isPlaying: Boolean,
    enabled: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
) {
    // The surround is fully custom: visuals in the modifier chain, click
    // handling from the shared clickable modifier.
    val surroundModifier = InteractionModifiers.tangleClickable(
        modifier = Modifier
            .size(ProgressBarHeight)
            .alpha(if (enabled) 1f else 0.40f)
            .clip(CircleShape)
            .background(Palettes.PrimaryScale.primary),
        enabled = enabled && !isLoading,
        role = Role.Button,
        onClick = onClick,
    ).testTag("mobile-player:play-pause")
    // Click handling comes from InteractionModifiers.tangleClickable wrapping the visual chain,
    // and the test tag is added after it.
    Box(
        modifier = surroundModifier,
        contentAlignment = Alignment.Center,
    ) {
        // The spinner takes the icon's place, so the button keeps its size while loading.
        if (isLoading) {
            tangleSpinner(
                size = TangleIconSize.Icon32,
                tint = Color.White,
            )
        } else {
            TangleIcon(
                icon = if (isPlaying) AppIcons.pauseFill() else AppIcons.playFill(),
                contentDescription = if (isPlaying) "Pause" else "Play",
                size = TangleIconSize.Icon32,
                tint = Color.White,
            )
        }
    }
}

/**
 * Formats milliseconds as zero-padded minutes and seconds. Minutes do not wrap into hours, and
 * negative input shows as "00:00".
 */
fun formatTime(millis: Long): String {
    // Integer division drops partial seconds: 125999 ms becomes 125 s.
    val totalSeconds = (millis / 1000).coerceAtLeast(0)
    // 125 s gives "02" here and "05" below, so "02:05"; 3725 s gives "62:05".
    val minutes = (totalSeconds / 60).toString().padStart(2, '0')
    val seconds = (totalSeconds % 60).toString().padStart(2, '0')
    return "$minutes:$seconds"
}

/** Seek bar inside a 32dp-tall touch area; while enabled, presses and drags report the touched fraction. */
@Composable
private fun MobilePlayerSeekBar(
    progress: Float,
    enabled: Boolean,
    onSeek: (Float) -> Unit,
    onSeekFinished: () -> Unit,
) {
    // The 32dp box is the touch area; the progress bar drawn inside it is centered.
    androidx.compose.foundation.layout.Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(ControlSpacing)
                .progressSemantics(progress)
                .testTag("ui-shell:shell:mobile-player:seek")
                .pointerInput(enabled) {
                    // Keying pointerInput on enabled restarts the gesture handler when seeking is
                    // turned on or off; while disabled nothing is listened for.
                    if (enabled) {
                        awaitEachGesture {
                            // Follow the first pointer until it lifts, then signal the end of the seek.
                            val down = awaitFirstDown()
                            // The press itself seeks: a touch at x = 150px on a 300px bar reports
                            // 0.5. Touches past either end are clamped to 0 or 1.
                            onSeek((down.position.x / size.width).coerceIn(0f, 1f))
                            while (true) {
                                // The loop follows only the pointer that went down first, and ends
                                // when that pointer's change is missing from an event or it is no
                                // longer pressed.
                                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                if (!change.pressed) break
                                onSeek((change.position.x / size.width).coerceIn(0f, 1f))
                                change.consume()
                            }
                            // Called once per gesture after the loop, whichever way it ended, so
                            // MobilePlayerProgress can drop its drag value.
                            onSeekFinished()
                        }
                    }
                },
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        TangleProgressBar(
            modifier = Modifier.fillMaxWidth(),
            progress = progress,
            size = TangleProgressBarSize.Medium,
        )
    }
}

/**
 * Interpolates between periodic position reports so the progress advances each frame while playing.
 * Restarts when the position, the content key, the report time or the play state changes.
 */
@Composable
private fun rememberRunningProgressMillis(
    positionMillis: Long,
    contentKey: Long,
    positionReportedAtMillis: Long,
    isPlaying: Boolean,
): Long {
    // Clock and running value are remembered once for the lifetime of this call site; samples and
    // ticks feed the same clock.
    val clock = remember { PlaybackClock(positionMillis) }
    val running = remember { mutableLongStateOf(positionMillis) }
    // The effect is cancelled and started again whenever one of its four keys changes, so every
    // new report is sampled before any ticking resumes.
    LaunchedEffect(positionMillis, contentKey, positionReportedAtMillis, isPlaying) {
        clock.onSample(positionMillis, positionReportedAtMillis)
        running.longValue = clock.position
        // When paused, only the reported sample is shown and no frame loop runs.
        if (!isPlaying) return@LaunchedEffect
        // Runs until the effect is cancelled by a key change or by leaving composition.
        while (true) {
            withFrameMillis { frameTimeMillis ->
                clock.onTick(frameTimeMillis)
                running.longValue = clock.position
            }
            // After each frame tick the loop waits 100ms, so the value changes about ten times a
            // second rather than on every frame.
            delay(100)
        }
    }
    return running.longValue
}


@Composable
private fun MobilePlayerTitleRow(
    state: MobilePlayerUiState,
    onAddTo: (() -> Unit)?,
) {
    // The row height is fixed, so the title, artist and status lines always take the same space.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(ControlsRowHeight)
            .testTag("mobile-player:meta"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.gap),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            val marqueeModifier = Modifier
            // Falls back to the empty message when the title is blank.
            TangleText(
                text = state.title.ifBlank { state.emptyMessage },
                modifier = marqueeModifier.height(28.dp),
                style = TangleDesignSystem.typography.title().copy(fontSize = 22.sp, lineHeight = 28.sp),
                color = Tokens.Palettes.NeutralScale.primary(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TangleText(
                text = state.artist,
                modifier = marqueeModifier.height(22.dp),
                style = TangleDesignSystem.typography.body().copy(fontSize = 16.sp, lineHeight = 22.sp),
                color = Tokens.Palettes.NeutralScale.secondary(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The status line keeps its 18dp height even when there is no status to show.
            Row(
                modifier = Modifier.height(IconSpacing),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.inlineGap()),
            ) {
                // The green dot is drawn only when the status comes from a device that is playing.
                getPlaybackStatus(state)?.let { (label, showDeviceIcon) ->
                    if (showDeviceIcon) {
                        Box(
                            Modifier
                                .size(8.dp)
                                .background(Tokens.Palettes.SuccessScale.main(), CircleShape),
                        )
                    }
                    TangleText(
                        text = label,
                        style = TangleDesignSystem.typography.caption().copy(fontSize = 12.sp, lineHeight = 16.sp),
                        color = Tokens.Palettes.NeutralScale.tertiary(),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The add button is shown only when a callback is supplied; otherwise the text column
        // takes the whole width.
        onAddTo?.let {
            MobilePlayerIconButton(
                icon = PlayerIcons.plus,
                contentDescription = "Add to",
                onClick = it,
                testTag = "compact-full-player-add-to",
            )
        }
    }
}

// Status line under the title; the flag tells whether the device dot is shown.
fun getPlaybackStatus(state: MobilePlayerUiState): Pair<String, Boolean>? {
    // Checked in order, so an error hides every other status, and a preview hides the embed and
    // device notes.
    return when {
        state.errorMessage != null -> state.errorMessage to false
        state.isPreview -> "Playing a preview." to false
        state.controlsInEmbed -> "Use the controls in the player above." to false
        // "Tangle on Kitchen" is shown as "Playing on Kitchen"; a name without that prefix is used
        // as it is.
        state.playingOnDevice != null -> ("Playing on " + state.playingOnDevice.removePrefix("Tangle on ")) to true
        else -> null
    }
}

// Progress slider with elapsed and total time labels. While dragging, the labels follow the
// dragged position instead of the reported playback position.
@Composable
private fun MobilePlayerProgress(
    uiState: MobilePlayerUiState,
    progressMillis: Long,
    durationMillis: Long,
    onSeek: (Float) -> Unit,
) {
    // Holds the dragged fraction during a seek gesture and null at all other times.
    val draggedProgress = remember { mutableStateOf<Float?>(null) }
    // 30,000 ms of 120,000 ms gives 0.25; a zero or negative duration gives 0.
    val progressRatio = if (durationMillis > 0) {
        (progressMillis.toFloat() / durationMillis).coerceIn(0f, 1f)
    } else {
        0f
    }
    // While dragging, the bar shows the finger position instead of the running playback position.
    val sliderValue = readFloatState(draggedProgress) ?: progressRatio

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemSpacing),
    ) {
        // Seeking is disabled unless the state allows it and the duration is known, which also
        // keeps the drag value from being scaled by zero.
        MobilePlayerSeekBar(
            progress = sliderValue,
            enabled = uiState.canSeek && durationMillis > 0,
            onSeek = { value -> updateSliderValue(onSeek, draggedProgress, value) },
            onSeekFinished = { resetState(draggedProgress) },
        )

        // Read again here so the elapsed label matches the bar during a drag.
        val dragProgress = readFloatState(draggedProgress)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Dragging to 0.5 of a 200,000 ms track shows "01:40" whatever the playback position.
            TangleText(
                text = formatTime(dragProgress?.let { (it * durationMillis).toLong() } ?: progressMillis),
                style = TangleDesignSystem.typography.caption(),
                color = Palettes.NeutralScale.tone6,
            )
            TangleText(
                text = formatTime(durationMillis),
                style = TangleDesignSystem.typography.caption(),
                color = Palettes.NeutralScale.tone6,
            )
        }
    }
}

@Composable
private fun MobilePlayerControls(
    state: MobilePlayerUiState,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onDevicesClick: () -> Unit,
    onQueueClick: () -> Unit,
) {
    // SpaceBetween pushes the device slot and the queue slot to the edges and puts the transport
    // group between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("mobile-player:controls"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A spacer of the same 48dp replaces the devices button, so the layout does not shift when
        // it is hidden.
        if (state.canPickDevice) {
            MobilePlayerIconButton(
                icon = PlayerIcons.devices,
                contentDescription = "Play on another device",
                onClick = onDevicesClick,
                testTag = "ui-shell:shell:mobile-player:devices",
            )
        } else {
            Spacer(Modifier.size(ButtonSize))
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without a queue, spacers of the skip buttons' 56dp size keep the play button at the
            // same place.
            if (state.hasQueue) {
                PreviousTrackButton(state, onPrevious)
            } else {
                Spacer(Modifier.size(ButtonTouchTarget))
            }

            PlayPauseButton(state, onPlayPause)

            if (state.hasQueue) {
                NextTrackButton(state, onNext)
            } else {
                Spacer(Modifier.size(ButtonTouchTarget))
            }
        }

        // The queue button is shown only when there is a queue; otherwise a 48dp spacer balances
        // the devices slot.
        if (state.hasQueue) {
            QueueButton(onQueueClick)
        } else {
            Spacer(Modifier.size(ButtonSize))
        }
    }
}

/**
 * Circular icon button built from `Box + tangleIconClickable + TangleIcon`,
 * so the raw `.size(ButtonSize)` is the only size source.
 */
@Composable
private fun MobilePlayerIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    testTag: String,
    tint: Color = Palettes.NeutralScale.tone1,
) {
    // 48dp circular target with a 24dp icon. The description is set on the box and the icon's is
    // null, so it is read out only once.
    val interactive = Modifier
        .size(ButtonSize)
        .clip(CircleShape)
        .tangleIconClickable(onClick = onClick)
        .semantics { this.contentDescription = contentDescription }

    Box(
        modifier = interactive.testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        TangleIcon(
            icon = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = tint,
        )
    }
}

/**
 * Lays out the player inside the measured constraints. It shows the empty state, or a scrolling
 * column of artwork, title, progress, controls and inspector content, with the pinned row laid
 * over the top when the chrome has scrolled away.
 */
@Composable
private fun BoxWithConstraintsScope.MobilePlayerBodyConstraints(state: MobilePlayerUiState, reduceMotion: Boolean, showEmptyState: Boolean, onEmptyAction: () -> Unit, artworkContent: @Composable (() -> Unit)?, onControlsAction: (() -> Unit)?, onSeek: (Float) -> Unit, onPlayPause: () -> Unit, onPrevious: () -> Unit, onNext: () -> Unit, onQueue: () -> Unit, onOverflow: () -> Unit, inspectorContent: @Composable () -> Unit, scrollTrigger: Int, dimens: Dimens, spacing: SpacingScale, density: Density) {
    if (showEmptyState) {
        // peekHeight is the full available height, and the artwork uses the same formula as below
        // but with 16dp side spacing each way.
        MobilePlayerEmptyState(
            state.emptyMessage,
            maxHeight,
            minOf((maxWidth - spacing.space16 * 2), ArtworkMaxWidth, (maxHeight - PlayerMaxHeight).coerceAtLeast(ArtworkMinHeight)),
            onEmptyAction
        )
        return
    }
    // With 360 × 800dp available: 360 − 48 = 312, the 280 cap, and 800 − 370 = 430, so 280dp. At
    // 500dp tall the height term is 130, raised to 200, so 200dp. A narrow width can still go
    // below 200dp.
    val artworkSize = minOf((maxWidth - PaddingSmall * 2), ArtworkMaxWidth, (maxHeight - PlayerMaxHeight).coerceAtLeast(ArtworkMinHeight))

    val duration = state.durationMillis.coerceAtLeast(0L)
    // The running position is interpolated only while playing and not loading; otherwise it stays
    // at the last report.
    val progress = rememberRunningProgressMillis(state.progressMillis, state.progressReportedAtMillis, duration, (state.isPlaying && !state.isLoading))
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    // Scrolls the body back to the top whenever the trigger changes.
    LaunchedEffect(scrollTrigger) {
        scrollState.scrollTo(0)
    }
    // Holds the chrome column's measured height in pixels; 0 means it has not been measured yet.
    val sizeState = remember {
        mutableIntStateOf(0)
    }
    // A 56dp button at density 2.75 is 154px.
    val buttonTargetPx = with(density) { (ButtonHeight).toPx() }
    // derivedStateOf recomputes only when scroll position or chrome height changes, so the pinned
    // row toggles without extra recompositions.
    val hasBackHistoryValue = remember {
        derivedStateOf { canScrollBack(scrollState, buttonTargetPx, sizeState) }
    }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        // onSizeChanged comes before the padding, so the stored height includes the padding.
        Column(modifier = Modifier.fillMaxWidth().onSizeChanged { size ->
            // Remembers the measured size of the chrome column.
            updateSizeState(sizeState, size)
        }.padding(start = PaddingSmall, top = spacing.space16, end = PaddingSmall).testTag("ui-shell:shell:mobile-player:chrome"), verticalArrangement = Arrangement.spacedBy(PaddingMedium), horizontalAlignment = Alignment.CenterHorizontally) {
            // The embed is drawn first and the blurred artwork after it in the same square, so the
            // artwork covers the embed.
            if (state.showEmbedViewport && artworkContent != null && state.embedBehindArtwork) {
                Box(modifier = Modifier.size(artworkSize), contentAlignment = Alignment.TopStart) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        artworkContent()
                    }
                    MobilePlayerArtwork(state.cover, artworkSize, resolveSourceKind(state), blurred = true)
                }
            } else if (state.showEmbedViewport && artworkContent != null) {
                // A missing embed fill falls back to defaultBackground.
                val fill = state.embedFill ?: defaultBackground
                Box(
                    modifier = Modifier
                        .size(artworkSize)
                        .clip(RoundedCornerShape(dimens.spacingLg))
                        .background(fill)
                        .testTag("ui-shell:shell:mobile-player:artwork"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The embed viewport spans the full width and its height is capped at the
                    // artwork size.
                    Box(modifier = Modifier.fillMaxWidth().then(viewportHeightModifier(state.embedViewport, artworkSize.value)), contentAlignment = Alignment.TopStart) {
                        artworkContent()
                    }
                    // Embed overlay, then the source badge when the state has one.
                    MobileEmbedLoadingCover(state)
                    state.artworkSource?.let { source -> MobilePlayerSourceBadge(source) }
                }
            } else {
                // Plain artwork when no embed viewport is shown.
                MobilePlayerArtwork(state.cover, artworkSize, resolveSourceKind(state), blurred = true)
            }
            // Controls, progress and actions below the artwork.
            MobilePlayerTitleRow(state, onControlsAction)
            // progress is the interpolated position and duration is never negative.
            MobilePlayerProgress(state, progress, duration, onSeek)
            // The devices callback fills the devices slot and the queue callback fills the queue
            // slot.
            MobilePlayerControls(state, onPlayPause, onPrevious, onNext, onOverflow, onQueue)
        }
        // The caller's content scrolls with the chrome, below it.
        Box(modifier = Modifier.fillMaxWidth().testTag("ui-shell:shell:mobile-player:inspector"), contentAlignment = Alignment.TopStart) {
            inspectorContent()
        }
    }
    // Read after the column so the overlay can be laid over it in this box.
    val hasBackHistory = hasBackHistoryValue.value
    
    // Top overlay that appears once the scroll position allows it; reduced motion only fades.
    val customEnter = if (reduceMotion) {
        // Reduced motion: an 80ms fade with no movement.
        fadeIn(animationSpec = tween(80))
    } else {
        fadeIn(animationSpec = tween(120)) + slideInVertically(animationSpec = tween(200, 0, MotionTokens.Easings.emphasizedEasing)) { negativeHalf(it) }
    }
    val resolvedEnter = customEnter
    val customExit = if (reduceMotion) {
        fadeOut(animationSpec = tween(80))
    } else {
        fadeOut(animationSpec = tween(120)) + slideOutVertically(animationSpec = tween(200, 0, MotionTokens.Easings.emphasizedEasing)) { negativeHalfOffset(it) }
    }
    val resolvedExit = customExit
    // Aligned to the box's top, so the row overlays the scrolling column instead of taking space
    // in it.
    AnimatedVisibility(visible = hasBackHistory, modifier = Modifier.align(Alignment.TopCenter), enter = resolvedEnter, exit = resolvedExit) {
        // Tapping the row scrolls back to the top, which makes canScrollBack false and hides the
        // row again.
        MobilePlayerPinnedRow(state, progress, duration, onPlayPause) { scope.launch { scrollState.animateScrollTo(0) } }
    }
}

// Stores the new value, then forwards it to the caller.
private fun updateSliderValue(
    onValueChange: (Float) -> Unit,
    state: MutableState<Float?>,
    value: Float,
) {
    // The local value is written before the caller is told, so the bar and labels follow the
    // finger at once.
    writeFloatState(state, value)
    onValueChange(value)
}

/**
 * Clearing to null makes the bar follow the running playback position again.
 */
private fun resetState(state: MutableState<Float?>) = writeFloatState(state, null)

@Composable
private fun PreviousTrackButton(
    uiState: MobilePlayerUiState,
    onClick: () -> Unit,
) {
    MobilePlayerSkipButton(
        vector = PlayerIcons.previous,
        label = "Previous track",
        enabled = uiState.hasPrevious,
        onClick = onClick,
    )
}

@Composable
private fun PlayPauseButton(
    uiState: MobilePlayerUiState,
    onClick: () -> Unit,
) {
    // Enabled whenever there is a title or an embed viewport and the controls are not inside the
    // embed.
    MobilePlayerPlayButton(
        isPlaying = uiState.isPlaying,
        enabled = (uiState.title.isNotBlank() || uiState.showEmbedViewport) && !uiState.controlsInEmbed,
        isLoading = uiState.isLoading,
        onClick = onClick,
    )
}

@Composable
private fun NextTrackButton(
    uiState: MobilePlayerUiState,
    onClick: () -> Unit,
) {
    MobilePlayerSkipButton(
        vector = PlayerIcons.next,
        label = "Next track",
        enabled = uiState.hasNext,
        onClick = onClick,
    )
}

@Composable
private fun QueueButton(
    onClick: () -> Unit,
) {
    MobilePlayerIconButton(
        icon = PlayerIcons.queue,
        contentDescription = "Queue",
        onClick = onClick,
        testTag = "ui-shell:shell:mobile-player:queue",
    )
}

private fun descriptionModifier(description: String): Modifier =
    Modifier.semantics { contentDescription = description }

// Hairline along the bottom edge.
private fun DrawScope.drawDivider() {
    // The line is centered half its width above the bottom edge, so the full 1dp stroke stays
    // inside the bounds.
    val w = 1.dp.toPx()
    drawLine(
        color = Palettes.NeutralScale.tone8,
        start = Offset(x = 0f, y = size.height - w / 2),
        end = Offset(x = size.width, y = size.height - w / 2),
        strokeWidth = w,
    )
}

@Composable
private fun MobileEmbedLoadingCover(
    uiState: MobilePlayerUiState,
    scope: AnimatedVisibilityScope,
) {
    // Full-size cover over the embed: the embed fill, or black, then the cropped cover when there
    // is one, then a spinner.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(uiState.embedFill ?: Color.Black)
            .testTag("mobile-player:embed-loading"),
        contentAlignment = Alignment.Center,
    ) {
        // Without a cover only the fill color shows behind the spinner.
        uiState.cover?.let { cover ->
            LibraryTrackArtwork(
                item = cover,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // A 36dp translucent black circle keeps the white spinner visible on any cover.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.48f)),
            contentAlignment = Alignment.Center,
        ) {
            tangleSpinner(
                size = TangleIconSize.Icon20,
                color = Color.White,
                contentDescription = "Loading",
            )
        }
    }
}

// Enlarges the layer by 15% on both axes.
private fun motionGraphicsPressScale(): GraphicsLayerScope.() -> Unit = {
    scaleX = 1.15f
    scaleY = 1.15f
}

private fun readFloatState(state: MutableState<Float?>): Float? = state.value

private fun writeFloatState(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

/**
 * Only the height is stored, because canScrollBack compares it with the vertical scroll offset.
 */
private fun updateSizeState(state: MutableIntState, size: IntSize) {
    state.intValue = size.height
}

// The pinned row shows once the chrome has scrolled up to within a button's height of leaving.
private fun canScrollBack(scrollState: ScrollState, buttonTargetPx: Float, sizeState: MutableIntState): Boolean =
    sizeState.intValue > 0 && scrollState.value > sizeState.intValue - buttonTargetPx

/**
 * Slides from half the row's height above its final place; a 100px row starts at −50.
 */
private fun negativeHalf(height: Int): Int = -height / 2

private fun negativeHalfOffset(height: Int): Int = -height / 2

/**
 * The body under the header: [MobilePlayerBodyConstraints] in the box's constraints, the screen's
 * [content] as what the player shows under its controls.
 */
@Composable
private fun MobilePlayerBoxContent(
  isBlank: Boolean,
  state: MobilePlayerUiState,
  spacing: SpacingScale,
  onQueue: () -> Unit,
  badgeCount: Int,
  density: Density,
  isDark: Boolean,
  header: (@Composable () -> Unit)?,
  radii: Dimens,
  onDismiss: (() -> Unit)?,
  onSeek: (Float) -> Unit,
  onClose: () -> Unit,
  onPrevious: () -> Unit,
  onNext: () -> Unit,
  onDevices: () -> Unit,
  onPlayPause: () -> Unit,
  content: (@Composable () -> Unit)?,
  onShowInspector: (() -> Unit)?,
  scope: BoxWithConstraintsScope,
) {
  // The header sits on top and the constrained area takes the rest, so the maxHeight seen by the
  // body excludes the header.
  Column(Modifier.fillMaxSize()) {
    header?.invoke()
    BoxWithConstraints(Modifier.weight(1f)) {
      // Arguments are positional: the reduced-motion flag goes in as reduceMotion, dismiss falls
      // back to close, and artworkContent is null, so the chrome shows the plain artwork branch.
      // onShowInspector becomes the add button's action, content becomes the inspector slot, and
      // badgeCount is the scroll trigger, so a badge change scrolls back to the top.
      MobilePlayerBodyConstraints(
        state, isDark, isBlank, onDismiss ?: onClose, null, onShowInspector, onSeek, onPlayPause,
        onPrevious, onNext, onQueue, onDevices, content ?: MobilePlayerScreenSingletons.EmptyContent, badgeCount, radii, spacing, density,
      )
    }
  }
}
