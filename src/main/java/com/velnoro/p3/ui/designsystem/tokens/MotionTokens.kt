package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing

object MotionTokens {

    object Easings {
        val linearEasing = LinearEasing
        val linearOutSlowInEasing = LinearOutSlowInEasing
        val fastOutLinearInEasing = FastOutLinearInEasing
        /**
         * Control points (0.2, 0), (0, 1): quick start, long settle toward the end.
         */
        val emphasizedEasing: Easing = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)
    }

    // Named aliases for easings defined above
    object MotionAliases {
        val emphasizedEasing = Easings.emphasizedEasing
    }
}
