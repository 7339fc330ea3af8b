/*
 * Paired show and hide animations: a quick 80 ms fade, or a 200 ms vertical expand or shrink
 * combined with a fade on the emphasized easing.
 */
package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween

/**
 * When fadeOnly is false, + runs both animations together over 200 ms, so height and alpha finish
 * at once.
 */
fun enterTransition(fadeOnly: Boolean): EnterTransition =
    if (fadeOnly) fadeIn(animationSpec = tween(80))
    else expandVertically(
        animationSpec = tween(
            200,
            easing = MotionTokens.MotionAliases.emphasizedEasing
        )
    ) + fadeIn(
        animationSpec = tween(
            200,
            easing = MotionTokens.MotionAliases.emphasizedEasing
        )
    )

/**
 * Mirrors enterTransition, so the same fadeOnly value gives a matched pair.
 */
fun exitTransition(fadeOnly: Boolean): ExitTransition =
    if (fadeOnly) fadeOut(animationSpec = tween(80))
    else shrinkVertically(
        animationSpec = tween(
            200,
            easing = MotionTokens.MotionAliases.emphasizedEasing
        )
    ) + fadeOut(
        animationSpec = tween(
            200,
            easing = MotionTokens.MotionAliases.emphasizedEasing
        )
    )
