package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.ui.unit.dp

/*
 * The token objects under the names their other callers use.
 */

typealias TangleColors = DesignColors
typealias ColorTokens = DesignColors
typealias SpacingTokens = SpacingScale
typealias TangleSpacing = SpacingScale
typealias TangleSpacingScale = SpacingScale
typealias AppSpacing = SpacingScale

object TangleMotion {
    object Easing {
        val standard get() = MotionTokens.Easings.standardEasing

        object Curves {
            val emphasized get() = MotionTokens.Easings.emphasizedEasing
        }
    }
}

object DesignSystemMotionTokens {
    val Easings get() = MotionTokens.Easings

    object ListItems {
        val easing get() = MotionTokens.Easings.standardEasing
    }
}

object TangleSizes {
    object Icon {
        val small get() = SizeTokens.IconSizes.small
    }

    object Button {
        val width get() = SizeTokens.ButtonSizes.size112
    }
}

/** The transitions of a section that opens and closes; [reduceMotion] keeps only the fade. */
fun sectionEnterTransition(reduceMotion: Boolean): EnterTransition = enterTransition(reduceMotion)

fun sectionExitTransition(reduceMotion: Boolean): ExitTransition = exitTransition(reduceMotion)
