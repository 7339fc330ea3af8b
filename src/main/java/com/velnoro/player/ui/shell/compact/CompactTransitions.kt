/*
 * Builds the Compose content transforms and per-frame offset and alpha values for route changes in
 * the compact shell: horizontal pushes, crossfades, and the depth and preview styles used when a
 * back swipe settles. buildContentTransform pairs primaryPushEnter with buildExitTransition for a
 * forward push, and buildEnterTransition with a full right slide-out for a reverse push.
 * buildContentTransformForStyle sends the Preview style to buildPreviewTransform. computeExitFrame
 * and computeEnterFrame return a CompactPushFrame for a given progress, for callers that drive
 * frames themselves, and durationMillis reports the tween lengths that buildContentTransform uses.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens

/**
 * Phone layout: primary navigation uses a single horizontal **push** —
 * content slides on swipe, step Back, or programmatic jumps.
 *
 * Where requested, transitions are **crossfade-only** instead.
 */
internal object CompactTransitions {

    /**
     * The forward push enter slides in from a full width to the right ({ it } is the full width)
     * over 300 ms with emphasized easing, and fades in over only the first 150 ms.
     */
    private val primaryPushEnter: EnterTransition = run {
        val e = MotionTokens.Easings.instance.emphasizedEasing
        slideInHorizontally(tween(300, easing = e)) { it } + fadeIn(tween(150))
    }

    /** Short emphasized fade-in. */
    val quickFadeIn: EnterTransition = fadeIn(tween(90, easing = MotionTokens.Easings.instance.emphasizedEasing))

    /** Short fade-out. */
    val quickFadeOut: ExitTransition = fadeOut(tween(45))

    /** Programmatic navigation: forward push, reverse push, or crossfade. */
    fun buildContentTransform(forward: Boolean, crossfade: Boolean): ContentTransform {
        // Crossfade ignores direction: the fade-in runs 180 ms and the fade-out 90 ms, so the old
        // route is gone halfway through the new route's fade.
        if (crossfade) {
            return fadeIn(tween(180)) togetherWith
                fadeOut(tween(90))
        }
        return if (forward) {
            // In a forward push the new route slides in from the right while the old one drifts a
            // quarter width left and fades.
            primaryPushEnter togetherWith buildExitTransition(crossfade = false)
        } else {
            // The returning route enters from a quarter width left. The leaving route slides a
            // full width right in 300 ms, but its fade starts at 150 ms, so it stays visible for
            // most of the slide. A z-index of -1 draws the entering route beneath the leaving one.
            ContentTransform(
                targetContentEnter = buildEnterTransition(crossfade = false),
                initialContentExit = slideOutHorizontally(
                    tween<IntOffset>(300, easing = MotionTokens.Easings.instance.emphasizedEasing)
                ) { it } + fadeOut(tween<Float>(300, delayMillis = 150)),
                targetContentZIndex = -1f,
            )
        }
    }

    /** Swipe-linked settle: depth or preview by [style]. */
    fun buildContentTransformForStyle(
        forward: Boolean,
        style: CompactBackSwipeStyle,
    ): ContentTransform {
        if (style == CompactBackSwipeStyle.Preview) return buildPreviewTransform(forward)
        // Every depth-style leg is linear and 300 ms long.
        val crossfadeSpec = tween<Float>(durationMillis = 300, easing = androidx.compose.animation.core.LinearEasing)
        return if (forward) {
            // A forward settle is a plain crossfade, with the new route drawn beneath the old one.
            ContentTransform(
                fadeIn(crossfadeSpec),
                fadeOut(crossfadeSpec),
                targetContentZIndex = -1f,
            )
        } else {
            // On a back settle the incoming route starts a quarter width left at half alpha, while
            // the outgoing route slides a full width right on top of it.
            val slideSpec = tween<IntOffset>(durationMillis = 300, easing = androidx.compose.animation.core.LinearEasing)
            ContentTransform(
                targetContentEnter = slideInHorizontally(slideSpec) { -it / 4 } +
                    fadeIn(crossfadeSpec, initialAlpha = 0.5f),
                initialContentExit = slideOutHorizontally(slideSpec) { it },
                targetContentZIndex = -1f,
            )
        }
    }

    private fun buildPreviewTransform(forward: Boolean): ContentTransform {
        // (300 * 0.35).toInt() = 105 ms of fade-out, then the fade-in starts at 105 ms and lasts
        // 195 ms. The two fades run one after the other with no overlap, 300 ms in total.
        val exitDuration = (300 * 0.35f).toInt()
        val targetDelay = exitDuration
        val targetDuration = 300 - exitDuration
        val exit = fadeOut(tween(durationMillis = exitDuration, easing = androidx.compose.animation.core.LinearEasing))
        val enter = fadeIn(
            tween(durationMillis = targetDuration, delayMillis = targetDelay, easing = androidx.compose.animation.core.LinearEasing),
        )
        return if (forward) {
            ContentTransform(
                targetContentEnter = enter,
                initialContentExit = exit,
                targetContentZIndex = -1f,
            )
        } else {
            // A back settle adds scaling with the back-swipe easing: the incoming route shrinks
            // from 1.1 to its normal size and the outgoing route shrinks to 0.9.
            val backSpec = tween<Float>(durationMillis = 300, easing = CompactBackSwipeState.easing)
            ContentTransform(
                targetContentEnter = scaleIn(
                    animationSpec = backSpec,
                    initialScale = 1.1f,
                ) + enter,
                initialContentExit = scaleOut(
                    animationSpec = backSpec,
                    targetScale = 0.9f,
                ) + exit,
                targetContentZIndex = -1f,
            )
        }
    }

    /** Exit transition: crossfade, or the push exit that slides a quarter to the left. */
    fun buildExitTransition(crossfade: Boolean): ExitTransition {
        return if (crossfade) {
            fadeOut(tween<Float>(90))
        } else {
            slideOutHorizontally(tween(300, easing = MotionTokens.Easings.instance.emphasizedEasing)) { -it / 4 } +
                fadeOut(tween(300))
        }
    }

    /** Enter transition: crossfade, or the push enter that slides in from a quarter to the left. */
    fun buildEnterTransition(crossfade: Boolean): EnterTransition {
        return if (crossfade) {
            fadeIn(tween(180))
        } else {
            slideInHorizontally(tween(300, easing = MotionTokens.Easings.instance.emphasizedEasing)) { -it / 4 } +
                fadeIn(tween(300))
        }
    }

    /**
     * Frame of the exiting route at [fraction] of the transition.
     *
     * Reduce Motion → linear crossfade.
     */
    fun computeExitFrame(fraction: Float, forward: Boolean, reduceMotion: Boolean): CompactPushFrame {
        // Clamping makes progress below 0 or above 1 give the end frames.
        val f = fraction.coerceIn(0f, 1f)
        if (reduceMotion) {
            val alpha = if (forward) 1f - f else f
            return CompactPushFrame(0f, alpha)
        }
        val emphasized = MotionTokens.Easings.instance.emphasizedEasing.transform(f)
        val linear     = FastOutSlowInEasing.transform(f)
        // When forward, the offset moves toward -1/4 with emphasized easing and alpha falls along
        // FastOutSlowIn, reaching 0 at f = 1. Otherwise the offset moves toward 0 from about -1/4
        // and alpha rises.
        return if (forward) CompactPushFrame(-emphasized / 4f, 1f - linear)
               else          CompactPushFrame((emphasized - 1f) / 4f, linear)
    }

    /**
     * Frame of the entering route at [fraction] of the transition.
     * `forward=true` → enters from the right.
     *
     * Reduce Motion → linear crossfade.
     */
    fun computeEnterFrame(fraction: Float, forward: Boolean, reduceMotion: Boolean): CompactPushFrame {
        val f = fraction.coerceIn(0f, 1f)
        if (reduceMotion) {
            val alpha = if (forward) f else 1f - f
            return CompactPushFrame(0f, alpha)
        }
        val emphasized = MotionTokens.Easings.instance.emphasizedEasing.transform(f)
        // When forward, the offset is 1 minus the eased progress, and alpha is full by halfway,
        // because f = 0.25 feeds 0.5 into the easing. Otherwise alpha stays at 1 until f = 0.5 and
        // then falls, since f = 0.75 feeds 0.5.
        return if (forward) CompactPushFrame(
            offsetFraction = 1f - emphasized,
            alpha = FastOutSlowInEasing.transform((f * 2f).coerceAtMost(1f)),
        ) else CompactPushFrame(
            offsetFraction = emphasized,
            alpha = 1f - FastOutSlowInEasing.transform(((f - 0.5f) * 2f).coerceIn(0f, 1f)),
        )
    }

    /**
     * Duration in ms for [buildContentTransform] (single tween leg).
     */
    fun durationMillis(
        forward: Boolean,
        crossfade: Boolean,
    ): Int = if (crossfade) {
        // A crossfade returns 180 ms forward and 90 ms back, which match the fade-in and fade-out
        // lengths above. A push leg is always 300 ms.
        if (forward) {
            180
        } else {
            90
        }
    } else {
        300
    }
}
