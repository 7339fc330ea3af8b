/*
 * Renders a full-height player surface that slides vertically under a NestedScrollOffsetState,
 * plus a modifier that opens it on an upward swipe. When collapsed, the surface stays composed and
 * is hidden by zero alpha, a negative z-index, cleared semantics and a pointer-consuming handler.
 * Opening marks the surface rendered, waits for a measured height, then calls expand. Closing
 * calls collapseThen and stops rendering only in its callback.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.velnoro.p3.ui.designsystem.tokens.CompositionFlags
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.mobile.ui.shell.host.compactTopInsetPadding
import kotlinx.coroutines.flow.first

/**
 * Kept in dp and converted with the current density at composition, so the thresholds scale with
 * screen density.
 */
private val expandVelocityThreshold = 1000.dp
private val openDistance = 24.dp
private val openVelocity = 600.dp

/**
 * Compact full-player surface. Open/closed behavior stays in the shell while motion and gesture
 * mechanics are delegated to [NestedScrollOffsetState].
 */
@Composable
public fun CompactFullPlayerSheet(
  expanded: Boolean,
  onCollapsed: () -> Unit,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  val scope = rememberCoroutineScope()
  val density = LocalDensity.current
  // isDark holds the reduced-motion preference and is passed on as skipAnimations.
  val isDark = CompositionFlags.prefersReducedMotion.current
  // Remembered once, so offset and animation state survive recomposition; scope is tied to this
  // composable's lifetime.
  val offsetState = remember { NestedScrollOffsetState(10000f, scope = scope) }
  // Starts equal to expanded, so a sheet first composed as expanded is visible at once.
  var renderSurface by remember { mutableStateOf(expanded) }
  val expandVelocityPx = with(density) { expandVelocityThreshold.toPx() }
  // Runs after every successful composition, so the state always holds the latest onCollapsed and
  // threshold without being recreated.
  SideEffect {
    offsetState.skipAnimations = isDark
    offsetState.enabled = true
    offsetState.velocityThreshold = expandVelocityPx
    offsetState.onCollapsed = onCollapsed
  }
  // Restarts and cancels the previous run whenever expanded changes.
  LaunchedEffect(expanded) {
    when {
      expanded -> {
        // Snaps only when the surface was hidden, so reopening during a collapse continues from
        // the current offset.
        if (!renderSurface) {
          offsetState.snapToMaxOffset()
        }
        renderSurface = true
        // The first open can happen before the Box is measured; expand waits until onSizeChanged
        // stores a positive height.
        snapshotFlow { offsetState.maxHeight }.first { it > 0f }
        offsetState.expand()
      }
      // If the sheet is neither expanded nor rendered, nothing happens.
      renderSurface -> offsetState.collapseThen { renderSurface = false }
    }
  }

  val nestedScrollConnection = remember { offsetState.nestedScrollConnection() }
  val draggableState = rememberDraggableState(offsetState::dragBy)

  Box(
    modifier =
      modifier
        .fillMaxSize()
        .zIndex(if (renderSurface) 4.2f else -1f)
        .onSizeChanged { offsetState.maxHeight = it.height.toFloat() }
        .graphicsLayer {
          // Hiding by alpha and z-index rather than removal keeps the content composed while
          // collapsed.
          alpha = if (renderSurface) 1f else 0f
          translationY = if (renderSurface) offsetState.offset else 0f
        }
        .then(
          if (renderSurface) {
            Modifier.testTag("ui-shell:shell:full-player")
          } else {
            // While hidden, the surface is removed from accessibility and swallows touches instead
            // of reacting to them.
            Modifier.clearAndSetSemantics { invisibleToUser() }
              .pointerInput(Unit, PointerConsumer)
          },
        )
        .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone1)
        .nestedScroll(nestedScrollConnection)
        .draggable(
          state = draggableState,
          orientation = Orientation.Vertical,
          enabled = renderSurface,
          startDragImmediately = false,
          onDragStarted = { offsetState.cancelAnimation() },
          onDragStopped = { velocity -> offsetState.settleAfterFling(velocity) },
        )
        .compactTopInsetPadding()
        .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)),
    contentAlignment = Alignment.TopStart,
  ) {
    content()
  }
}

/** Adds swipe-up open handling: [onOpen] fires when the drag passes a distance or velocity threshold. */
@Composable
public fun Modifier.compactSwipeUpToOpen(onOpen: () -> Unit): Modifier {
  // For example, at density 2 the open thresholds are 48 px and 1200 px/s. Upward motion is
  // negative, so a -30 px drag released at -1500 px/s opens by velocity alone.
  val density = LocalDensity.current
  val openDistancePx = with(density) { openDistance.toPx() }
  val openVelocityPx = with(density) { openVelocity.toPx() }
  // Lets the onDragStopped lambda call the newest onOpen without recreating the draggable.
  val currentOnOpen by rememberUpdatedState(onOpen)
  val dragTotal = remember { mutableFloatStateOf(0f) }
  val draggableState = rememberDraggableState { delta -> dragTotal.floatValue += delta }
  return draggable(
    state = draggableState,
    orientation = Orientation.Vertical,
    startDragImmediately = false,
    onDragStarted = { dragTotal.floatValue = 0f },
    onDragStopped = { velocity ->
      if (dragTotal.floatValue < -openDistancePx || velocity < -openVelocityPx) {
        currentOnOpen()
      }
      dragTotal.floatValue = 0f
    },
  )
}

/**
 * Consumes every change in the Initial pass. The loop ends only when the pointerInput modifier is
 * dropped, which happens when the surface becomes rendered.
 */
private object PointerConsumer : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    awaitPointerEventScope {
      while (true) {
        awaitPointerEvent(PointerEventPass.Initial).changes.forEach(PointerInputChange::consume)
      }
    }
  }
}
