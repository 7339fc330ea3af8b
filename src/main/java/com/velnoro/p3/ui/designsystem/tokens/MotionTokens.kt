package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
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
        /** Accelerates from rest and settles gently: the default curve for on-screen movement. */
        val standardEasing: Easing = FastOutSlowInEasing

        // The same curves under the names their other callers use.
        val instance get() = this
        val emphasized get() = emphasizedEasing
        @get:JvmName("getEmphasizedEasingUpperCamel") val EmphasizedEasing get() = emphasizedEasing
        val linearOutSlowIn get() = linearOutSlowInEasing
        val fastOutLinearIn get() = fastOutLinearInEasing
    }

    // Named aliases for easings defined above
    object MotionAliases {
        val emphasizedEasing = Easings.emphasizedEasing
        /** The default curve, under the name the library's expanding rows use. */
        val DefaultEasing = Easings.standardEasing
    }
}
