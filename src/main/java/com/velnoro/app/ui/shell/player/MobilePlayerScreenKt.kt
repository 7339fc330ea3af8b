package com.velnoro.app.ui.shell.player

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
) {
  Column(
    modifier = modifier.fillMaxSize().testTag("ui-shell:shell:mobile-player"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // The footer is emitted first, so it sits above the body in this top-aligned column rather
    // than below it.
    footer?.invoke()
    // The weight makes the body take whatever height the footer leaves, so the footer keeps its
    // natural size.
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
      modifier = Modifier.weight(1f),
    )
  }
}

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
  modifier: Modifier,
) {
  // Nothing to show yet: no track title and no embed viewport.
  val isBlank = state.title.isBlank() && !state.showEmbedViewport
  val spacing = TangleDesignSystem.spacing
  val radii = TangleDesignSystem.radii
  val density = LocalDensity.current
  val isDark = CompositionFlags.isDarkFlag.current
  // The constraints scope is passed on as the last argument so the content can size itself against
  // the measured maximum height.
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
      this,
    )
  }
}

/**
 * The maxHeight argument is taken in dp units, because it is compared directly with the viewport
 * height value.
 */
private fun viewportHeightModifier(
  viewport: MobileEmbedViewport,
  maxHeight: Float,
): Modifier {
  val h = viewport.height
  // With no height given, the viewport fills all available space.
  if (h == null) return Modifier.fillMaxSize()
  // A fixed viewport height is capped at the available maximum, so an oversized embed never
  // overflows the box.
  return Modifier.height(minOf(h.value, maxHeight).dp)
}

private val PlayerMaxHeight: Dp = 370.dp

private val BackgroundColor: Color = Color(4280955974L)
private val PaddingSmall: Dp = 24.dp
private val ArtworkMaxWidth: Dp = 280.dp
private val ArtworkMinHeight: Dp = 200.dp
private val PaddingMedium: Dp = 24.dp
private val ControlsRowHeight: Dp = 68.dp
private val IconSpacing: Dp = 18.dp
private val IconSize: Dp = 18.dp
private val ButtonSize: Dp = 48.dp
private val ButtonTouchTarget: Dp = 56.dp
private val ButtonHeight: Dp = 56.dp
private val ControlSpacing: Dp = 32.dp
private val ProgressBarHeight: Dp = 72.dp
