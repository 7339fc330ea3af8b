package com.velnoro.app.ui.shell.onboarding

import androidx.compose.animation.core.Easing
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.shell.onboarding.orbit.OrbitRevealProvider
import com.velnoro.p3.ui.shell.onboarding.orbit.OrbitRevealValues

/**
 * Entrance animation for the onboarding step, derived from an elapsed-time state: card fade and
 * scale, text reveal, per-node fade and settle, and the orbit reveal.
 */
@Stable
class OnboardingEntranceAnimation(
    /** Elapsed time of the entrance timeline in milliseconds. */
    private val elapsed: State<Float>,
    /** Outward node travel distance during orbit reveal. */
    private val nodeOutwardOffsetPx: Float,
    /** Distance the text rises while it is revealed. */
    private val textRisePx: Float,
    /** Distance the nodes rise while they settle. */
    private val footerRisePx: Float,
    /** Called by [skip]. */
    private val onSkip: () -> Unit,
) {
    fun fadeProgress(): Float =
        progressFor(
            startDelayMillis = 0,
            durationMillis = OnboardingEntranceTiming.cardFadeDuration,
            easing = MotionTokens.Easings.emphasizedEasing,
        )

    /**
     * Card grows from 98% to full size in step with its fade.
     */
    fun scaleProgress(): Float = lerp(0.98F, 1F, fadeProgress())

    fun textProgress(): Float =
        progressFor(
            startDelayMillis = 160,
            durationMillis = OnboardingEntranceTiming.textRevealDuration,
            easing = MotionTokens.Easings.linearOutSlowInEasing,
        )

    /**
     * Text starts textRisePx lower and reaches its resting place when its reveal completes.
     */
    fun textOffset(): Float = textRisePx * (1F - textProgress())

    fun nodeProgress(index: Int): Float =
        progressFor(
            startDelayMillis = OnboardingEntranceTiming.nodeFadeStartDelay(index),
            durationMillis = OnboardingEntranceTiming.nodeFadeDuration,
            easing = MotionTokens.Easings.linearOutSlowInEasing,
        )

    fun nodeScale(index: Int): Float =
        progressFor(
            startDelayMillis = OnboardingEntranceTiming.nodeSettleStartDelay(index),
            durationMillis = OnboardingEntranceTiming.nodeSettleDuration,
            easing = MotionTokens.Easings.linearOutSlowInEasing,
        )

    /**
     * Uses the settle timeline rather than the fade, so a node may still be rising after it is
     * fully visible.
     */
    fun nodeOffset(index: Int): Float = footerRisePx * (1F - nodeScale(index))

    /** A source row fades in as the node at its [index] does. */
    fun sourceRowAlpha(index: Int): Float = nodeProgress(index)

    fun orbitProgress(index: Int): Float =
        progressFor(
            startDelayMillis = OnboardingEntranceTiming.orbitBaseDelay + OnboardingEntranceTiming.orbitStagger * index,
            durationMillis = OnboardingEntranceTiming.orbitRevealDuration,
            easing = MotionTokens.Easings.emphasizedEasing,
        )

    /** Reveal values per orbit index; index -1 stands for the card itself. */
    private val orbitLayout: OrbitRevealProvider =
        OrbitRevealProvider { index ->
            if (index == -1) {
                // The card reuses its own fade and scale so it reveals in step with the card
                // animation.
                OrbitRevealValues(
                    alpha = fadeProgress(),
                    scale = scaleProgress(),
                )
            } else {
                val progress = orbitProgress(index)
                // Nodes start at 92% size and nodeOutwardOffsetPx out, closing in as their
                // staggered reveal runs.
                OrbitRevealValues(
                    alpha = progress,
                    scale = lerp(0.92F, 1F, progress),
                    outwardOffsetPx = nodeOutwardOffsetPx * (1F - progress),
                )
            }
        }

    /**
     * Only forwards to the callback; the elapsed state is not advanced here.
     */
    fun skip() {
        onSkip()
    }

    /**
     * Maps elapsed time to an eased 0 to 1 value for a segment starting at startDelayMillis. For a
     * 160 ms delay and 400 ms duration, elapsed 360 gives 0.5 before easing. A non-positive
     * duration jumps straight to the end state, which also avoids dividing by zero.
     */
    private fun progressFor(
        startDelayMillis: Int,
        durationMillis: Int,
        easing: Easing,
    ): Float =
        if (durationMillis <= 0) {
            1F
        } else {
            // Clamping happens before easing, so the easing sees only 0 to 1 and values before the
            // delay or after the end stay pinned.
            easing.transform(
                ((elapsed.value - startDelayMillis) / durationMillis).coerceIn(0F, 1F),
            )
        }

    private fun lerp(
        start: Float,
        stop: Float,
        progress: Float,
    ): Float = start + (stop - start) * progress
}
