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

/** The dark theme's text roles under the path the list dialogs read. */
object DarkThemePalette {
    val dark get() = Dark

    object Dark {
        val neutral get() = Neutral

        object Neutral {
            val strong = DesignColors.Text.Neutral.strong
            val subtle = DesignColors.Text.Neutral.tertiary
        }
    }
}

/** The font weights by role. */
object DesignFonts {
    object Weights {
        val instance get() = this
        val emphasized = TypeScale.FontWeights.weightSemiBold
    }
}

/** Colour roles under the paths the compact library reads. */
object DesignSystemColorTokens {
    object Base {
        object Surface { val canvas = DesignColors.Background.Neutral.surface }
    }
    object Accent { val secondary = DesignColors.AccentTheme.AccentSecondary.tone3 }
}

/** Layout widths by the part of a screen they belong to. */
object Dimensions {
    object PairsList {
        val minWidth = SizeTokens.LayoutSizes.size560
        val maxWidth = SizeTokens.LayoutSizes.size960
    }
}

/** The app's identity colours by role; the secondary role fills where the app icon can't be shown. */
object FocalIdentity {
    val instance get() = this
    val roleSecondary = DesignColors.AccentTheme.AccentSecondary.tone3
}

/** The surfaces of the window's chrome bars. */
object SurfaceColors {
    object Chrome {
        fun background() = DesignColors.Background.Neutral.surface
        fun border() = DesignColors.Border.Neutral.divider
    }
}

/** The surface colours of the dialog family, for the panels drawn like a dialog. */
object Surfaces {
    val TangleDialogDefaults get() = com.velnoro.p3.ui.designsystem.tokens.TangleDialogDefaults
}

/** The lines that set a raised area apart. */
object TangleElevation {
    object Strokes { val topDivider = DesignColors.Border.Neutral.divider }
}

/** Text tones under the palette paths the onboarding footer reads. */
object TanglePalette {
    object NeutralScale {
        object DarkPrimary { val tone70 = DesignColors.Text.Neutral.tertiary }
        object DarkTertiary { val tone30 = DesignColors.Text.Status.error }
    }
}
