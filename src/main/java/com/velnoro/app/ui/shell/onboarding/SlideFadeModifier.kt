/*
 * Fades and slides content in from a shared elapsed-time State, where each element's delay
 * staggers its start and eased progress drives both alpha and a shrinking offset.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.animation.core.Easing
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens

@Stable
internal class SlideFadeModifier(
  private val elapsed: State<Float>,
  private val offsetPx: Float,
) {
  fun offsetModifier(
    delayMs: Int,
    xDp: Dp = 0.dp,
    yDp: Dp = 0.dp,
  ): Modifier =
    Modifier.graphicsLayer {
      val t =
        easedProgress(
          delayMs = delayMs,
          durationMs = OnboardingMotionDimens.fadeDurationMs,
          easing = MotionTokens.Easings.linearOutSlowInEasing,
        )
      alpha = t
      // Offset is offsetPx scaled by the Dp-to-spacing ratio, so an xDp equal to spacing starts
      // offsetPx away and reaches 0 at t = 1.
      translationX = offsetPx * (xDp.value / OnboardingMotionDimens.spacing.value) * (1f - t)
      translationY = offsetPx * (yDp.value / OnboardingMotionDimens.spacing.value) * (1f - t)
    }

  private fun easedProgress(
    delayMs: Int,
    durationMs: Int,
    easing: Easing,
  ): Float {
    if (durationMs <= 0) return 1f
    // For example, elapsed 300, delay 100 and duration 400 give 0.5, while times before the delay
    // clamp to 0.
    val linear = ((elapsed.value - delayMs) / durationMs).coerceIn(0f, 1f)
    return easing.transform(linear)
  }
}
