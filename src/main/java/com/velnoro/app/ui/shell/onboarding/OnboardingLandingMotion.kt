/*
 * Builds a slide-and-fade modifier fed by a linear clock replaying 0 to 1120 ms per step change,
 * except on step 0 or with animation disabled.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity

/** Total landing motion duration; the animated value runs from 0 up to this many milliseconds. */
private const val LANDING_MOTION_TOTAL_MS = 1120

@Composable
internal fun rememberOnboardingLandingMotion(
    stepIndex: Int,
    disableAnimation: Boolean = false,
): SlideFadeModifier {
    val density = LocalDensity.current
    // Starts at the end value, so content reads as landed until the effect runs.
    val transition = remember { Animatable(LANDING_MOTION_TOTAL_MS.toFloat()) }

    LaunchedEffect(stepIndex, disableAnimation) {
        if (disableAnimation || stepIndex == 0) {
            transition.snapTo(LANDING_MOTION_TOTAL_MS.toFloat())
        } else {
            // Linear easing keeps the value equal to elapsed milliseconds, e.g. 560 halfway.
            transition.snapTo(0f)
            transition.animateTo(
                targetValue = LANDING_MOTION_TOTAL_MS.toFloat(),
                animationSpec = tween(
                    durationMillis = LANDING_MOTION_TOTAL_MS,
                    easing = LinearEasing,
                )
            )
        }
    }

    return remember(density) {
        // Spacing converts to pixels once per density, e.g. 24dp at density 2 gives 48px.
        SlideFadeModifier(transition.asState(), with(density) { OnboardingMotionDimens.spacing.toPx() })
    }
}
