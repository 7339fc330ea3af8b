/*
 * Computes a radial coverage profile once, then uses it to draw a glow and an edge highlight that
 * follow the pointer on a container. rememberOnboardingSourceSpotlight creates a DragTargetState
 * and drives its alphaAnimatable from the highlighted and dismissed flags. trackSpotlightPointer
 * writes those flags, plus pointerOffset and lastOffset, from pointer events and layout.
 * sourceSpotlightMask reads the alpha and the offsets at draw time. The tracking and mask
 * modifiers can sit on different layouts, so positions pass through root coordinates, and both
 * return the receiver unchanged when the state is not enabled.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.exp

// Onboarding source spotlight: a pointer-following radial glow drawn behind the
// content plus a gradient edge stroke drawn on top of it. The spotlight alpha
// eases in and out with the pointer, while reduced motion snaps it directly
// instead of running the timed animation.

private const val SPOTLIGHT_SIZE = 80
private const val GLOW_SIZE = 100
private const val GRADIENT_STEPS = 48
private const val DOWNSAMPLE_STEPS = 24

private val SPOTLIGHT_SIZE_DP = SPOTLIGHT_SIZE.dp
private val GLOW_SIZE_DP = GLOW_SIZE.dp

/**
 * Evaluated once, on first access. Each of the 49 stops pairs a fraction of gradientRadius with a
 * coverage value. gradientRadius is 40 + 3 × 50 = 190, the same dp span as gradientEndPx. The
 * coverage is the share of a unit Gaussian (sigma 50) that falls inside the 40-radius disc, at
 * that distance from the disc centre. At distance 0 this is 1 − exp(−1600/5000), about 0.27.
 */
private val SpotlightGradientStops by lazy {
  val spotlightRadius = SPOTLIGHT_SIZE / 2.0
  val glowRadius = GLOW_SIZE / 2.0
  val gradientRadius = spotlightRadius + 3.0 * glowRadius

  // The glow is the spotlight disc blurred by a 2D Gaussian. Because that is
  // rotationally symmetric, the gradient can be expressed as a single list of
  // radial coverage stops.
  val downsampleStep = spotlightRadius / DOWNSAMPLE_STEPS
  val angularStep = 2.0 * Math.PI / GRADIENT_STEPS

  List(GRADIENT_STEPS + 1) { stopIndex ->
    val offsetFraction = stopIndex.toFloat() / GRADIENT_STEPS
    val offsetRadius = gradientRadius * offsetFraction

    // Integrate in polar coordinates over the spotlight disc.
    var wideFalloff = 0.0

    // Uses the midpoint rule over 24 rings and 48 angles, giving 1152 samples per stop, and the
    // law of cosines gives the squared distance from the offset point to each sample.
    repeat(DOWNSAMPLE_STEPS) { radiusIndex ->
      val sampleRadius = (radiusIndex + 0.5) * downsampleStep

      repeat(GRADIENT_STEPS) { angleIndex ->
        val sampleAngle = (angleIndex + 0.5) * angularStep
        val distanceSquared =
          offsetRadius * offsetRadius +
            sampleRadius * sampleRadius -
            2.0 *
            offsetRadius *
            sampleRadius *
            cos(sampleAngle)
        val gaussian = exp(-distanceSquared / (2.0 * glowRadius * glowRadius))

        // Each term is the polar area element r·dr·dθ weighted by the Gaussian, divided by 2πσ² so
        // that integrating over the whole plane would sum to 1.
        wideFalloff +=
          gaussian * sampleRadius * downsampleStep * angularStep /
            (2.0 * Math.PI * glowRadius * glowRadius)
      }
    }

    // The last stop is forced to 0 so the gradient ends fully transparent instead of at the small
    // coverage still left at radius 190.
    offsetFraction to
      if (stopIndex == GRADIENT_STEPS) 0f
      else wideFalloff.toFloat()
  }
}

@Composable
fun rememberOnboardingSourceSpotlight(enabled: Boolean): DragTargetState {
  // Keyed on enabled, so toggling it replaces the state object and restarts the effect below.
  val state = remember(enabled) { DragTargetState(enabled = enabled) }

  // Any change of highlighted or dismissed cancels the running effect, so a fade in progress is
  // interrupted and the new one starts from the current alpha.
  LaunchedEffect(state, state.highlighted, state.dismissed) {
    // A MotionDurationScale of zero or less counts as reduced motion, and alpha then snaps to 0,
    // hiding the spotlight instead of animating it.
    val reducedMotion =
      (currentCoroutineContext()[MotionDurationScale]?.scaleFactor ?: 1f) <= 0f
    if (!state.enabled || reducedMotion) {
      state.alphaAnimatable.snapTo(0f)
      return@LaunchedEffect
    }

    if (!state.highlighted) {
      state.alphaAnimatable.animateTo(
        targetValue = 0f,
        animationSpec =
          tween(200, easing = MotionTokens.Easings.emphasizedEasing),
      )
      return@LaunchedEffect
    }

    // For non-mouse pointers, a new highlight restarts from 0 after a 120 ms pause and then takes
    // 300 ms. Mouse hover fades in over 200 ms from the current alpha.
    if (state.dismissed) {
      // Hide first and hold briefly before fading back in.
      state.alphaAnimatable.snapTo(0f)
      delay(120)
    }

    state.alphaAnimatable.animateTo(
      targetValue = 1f,
      animationSpec =
        tween(
          durationMillis = if (state.dismissed) 300 else 200,
          easing =
            if (state.dismissed) {
              MotionTokens.Easings.fastOutLinearInEasing
            } else {
              MotionTokens.Easings.linearOutSlowInEasing
            },
        ),
    )
  }

  return state
}

/**
 * Stores the root origin of the tracked layout in lastOffset and pointer positions, local to that
 * layout, in pointerOffset.
 */
fun Modifier.trackSpotlightPointer(state: DragTargetState): Modifier =
  if (!state.enabled) this
  else
    onGloballyPositioned { coordinates ->
      state.lastOffset = coordinates.positionInRoot()
    }.pointerInput(state) {
      try {
        awaitPointerEventScope {
          var downPosition = Offset.Unspecified
          var moved = false

          while (true) {
            // The Final pass sees each event after other handlers, and nothing is consumed here.
            val event = awaitPointerEvent(PointerEventPass.Final)
            // Only the first pointer is followed, and events with no changes are skipped.
            val change = event.changes.firstOrNull() ?: continue

            // Mouse hover moves the spotlight; other pointers show it only
            // while pressed and not dragged past the touch slop.
            state.dismissed = change.type != PointerType.Mouse

            if (state.dismissed) {
              // A new press resets moved. Once the pointer strays beyond touchSlop from the press
              // point, moved stays true until the next press, so a drag keeps the spotlight hidden
              // for the rest of the gesture.
              if (change.pressed && !change.previousPressed) {
                downPosition = change.position
                moved = false
              }
              if (
                change.pressed &&
                downPosition != Offset.Unspecified &&
                (change.position - downPosition).getDistance() >
                  viewConfiguration.touchSlop
              ) {
                moved = true
              }

              // The position follows the pointer only while pressed, so after release the glow
              // fades out at the last pressed point.
              if (change.pressed) {
                state.pointerOffset = change.position
              }

              state.highlighted = change.pressed && !moved
            } else {
              state.pointerOffset = change.position
              // Hover keeps the highlight on for every event except Exit.
              state.highlighted = event.type != PointerEventType.Exit
            }
          }
        }
      } finally {
        // Runs when the input coroutine is cancelled, for example when the modifier is removed or
        // the state key changes, so the alpha effect fades the spotlight out.
        state.highlighted = false
      }
    }

@Composable
fun Modifier.sourceSpotlightMask(
  state: DragTargetState,
  highlightColor: Color,
  containerCornerRadius: Dp,
  strokeWidth: Dp,
): Modifier {
  if (!state.enabled) return this

  val layerOriginRoot = remember { mutableStateOf(Offset.Zero) }

  return onGloballyPositioned { coordinates ->
      // Root-space origin of this layer, used to map the spotlight target into
      // local drawing coordinates.
      layerOriginRoot.value = coordinates.positionInRoot()
    }
    .drawWithCache {
      // The gradient radius is 40 + 150 = 190dp, matching the span of SpotlightGradientStops, and
      // the edge glow radius is 140dp. The stroke is inset by half its width so it stays inside
      // the bounds, and the corner radius shrinks by the same amount. For example, a 16dp corner
      // with a 2dp stroke gives 15dp, clamped at 0.
      val spotlightRadiusPx = SPOTLIGHT_SIZE_DP.toPx() / 2f
      val gradientStartPx = spotlightRadiusPx
      val gradientEndPx = gradientStartPx + GLOW_SIZE_DP.toPx() / 2f * 3f
      val glowRadiusPx = gradientStartPx + GLOW_SIZE_DP.toPx()
      val edgeStrokeWidth = strokeWidth.toPx()
      val edgeStrokeInset = edgeStrokeWidth / 2f
      val edgeCornerRadius =
        (containerCornerRadius.toPx() - edgeStrokeInset).coerceAtLeast(
          0f,
        )
      val edgeCornerRadiusValue = CornerRadius(edgeCornerRadius)
      val spotlightColors =
        SpotlightGradientStops.map { (offset, coverage) ->
          offset to highlightColor.copy(alpha = coverage)
        }.toTypedArray()

      onDrawWithContent {
        val alpha = state.alphaAnimatable.value
        val pointerOffset = state.pointerOffset
        val targetInSpotlightLayer =
          if (pointerOffset == Offset.Unspecified) {
            Offset.Unspecified
          } else {
            // Maps the pointer from the tracked layout into this layer. With the tracked layout at
            // root (100, 200), the pointer at (10, 20) and this layer at (50, 150), the centre is
            // (60, 70).
            state.lastOffset + pointerOffset - layerOriginRoot.value
          }

        if (alpha > 0f && targetInSpotlightLayer != Offset.Unspecified) {
          // Drawn before drawContent, so the glow sits behind the content.
          drawRect(
            brush =
              Brush.radialGradient(
                colorStops = *spotlightColors,
                center = targetInSpotlightLayer,
                radius = gradientEndPx,
              ),
            alpha = alpha,
          )
        }

        drawContent()

        if (alpha > 0f && targetInSpotlightLayer != Offset.Unspecified) {
          // Drawn after the content so the edge stroke lies on top. Its colour fades from full
          // highlightColor at the pointer to transparent 140dp away.
          drawRoundRect(
            brush =
              Brush.radialGradient(
                colors =
                  listOf(
                    highlightColor,
                    highlightColor.copy(alpha = 0f),
                  ),
                center = targetInSpotlightLayer,
                radius = glowRadiusPx,
              ),
            topLeft = Offset(edgeStrokeInset, edgeStrokeInset),
            size =
              Size(
                (size.width - edgeStrokeWidth).coerceAtLeast(0f),
                (size.height - edgeStrokeWidth).coerceAtLeast(0f),
              ),
            cornerRadius = edgeCornerRadiusValue,
            alpha = alpha,
            style = Stroke(width = edgeStrokeWidth),
          )
        }
      }
    }
}
