/*
 * Drives the onboarding entrance: one Animatable counts from zero up to the content height, and
 * that count is read as elapsed milliseconds. It is wrapped with pixel offsets into an
 * OnboardingEntranceAnimation. Both the skip callback and the reset flag jump it straight to the
 * end.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun rememberOnboardingColdOpen(
    rowCount: Int,
    reset: Boolean = false,
): OnboardingEntranceAnimation {
    val density = LocalDensity.current
    val progress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val contentHeight = OnboardingDimens.totalHeight(rowCount)

    // Restarts when reset or the height changes, and then animates only the distance left, e.g.
    // progress 540 toward a height of 900 runs for 360 ms.
    LaunchedEffect(reset, contentHeight) {
        if (reset) {
            progress.snapTo(contentHeight.toFloat())
            return@LaunchedEffect
        }

        // Progress advances one unit per millisecond, so the remainder is also the duration.
        val remainingMs = contentHeight - progress.value.roundToInt()
        // A finished animation, or a height that shrank below the current progress, leaves the
        // value where it is.
        if (remainingMs > 0) {
            val easing = LinearEasing
            progress.animateTo(
                targetValue = contentHeight.toFloat(),
                animationSpec = tween(durationMillis = remainingMs, easing = easing),
            )
        }
    }

    // Rebuilt only when density or height changes, so the skip lambda always captures the current
    // height.
    return remember(density, contentHeight) {
        with(density) {
            OnboardingEntranceAnimation(
                elapsed = progress.asState(),
                nodeOutwardOffsetPx = OnboardingDimens.titleGap.toPx(),
                textRisePx = OnboardingDimens.smallGap.toPx(),
                footerRisePx = OnboardingDimens.largeGap.toPx(),
                onSkip = { resetProgress(scope, progress, contentHeight) },
            )
        }
    }
}

/**
 * snapTo suspends, so it runs on the composition scope; the job is launched and not awaited.
 */
private fun resetProgress(
    scope: CoroutineScope,
    progress: Animatable<Float, AnimationVector1D>,
    contentHeight: Int,
) {
    scope.launch {
        progress.snapTo(contentHeight.toFloat())
    }
}
