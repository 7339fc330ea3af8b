package com.velnoro.p3.ui.designsystem

import com.velnoro.p3.ui.designsystem.tokens.DesignColors as DesignColorsTokens
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens as MotionTokensTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens as SizeTokensTokens
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale

/** The token objects gathered under one name, for callers that reach them through it. */
object DesignTokens {
    val SizeTokens get() = SizeTokensTokens
    val MotionTokens get() = MotionTokensTokens
    val DesignColors get() = DesignColorsTokens
    val ColorTokens get() = DesignColorsTokens
}

/** Colour and size roles under the paths that the onboarding and sync-review rows read. */
object TangleTokens {
    object Colors {
        object Icon {
            object Success { val base = DesignColorsTokens.Text.Status.success }
            object Accent { val strong = DesignColorsTokens.Icon.Accent.primary }
        }
        object Text {
            val Status = DesignColorsTokens.Text.Status
            val Neutral = DesignColorsTokens.Text.Neutral
            object Muted { val disabled = DesignColorsTokens.Text.Neutral.disabled }
        }
        object Background {
            object Card { val subtle = DesignColorsTokens.Background.Neutral.surfaceSubtle }
        }
    }

    object Dimensions {
        object ListRow { val height = SizeTokensTokens.TouchTargetSizes.size56 }
        object IconSize {
            val small = SizeTokensTokens.IconSizes.small
            val large = SizeTokensTokens.IconSizes.size32
        }
    }

    object Palette {
        object Badge {
            object Added {
                val background = DesignColorsTokens.ContrastTheme.ContrastTertiary.tone1
                val foreground = DesignColorsTokens.Text.Status.success
            }
            object Removed {
                val background = DesignColorsTokens.ContrastTheme.ContrastSurface.tone1
                val foreground = DesignColorsTokens.Text.Status.error
            }
            object Renamed {
                val background = DesignColorsTokens.ContrastTheme.ContrastBackground.tone1
                val foreground = Semantic.Text.Warning.primary
            }
        }
        object Selection { val background = DesignColorsTokens.Background.Brand.selected }
    }

    object Semantic {
        object Background {
            object Surface {
                val primary = DesignColorsTokens.Background.Neutral.surface
                val secondary = DesignColorsTokens.Background.Neutral.surfaceSubtle
                val neutral = DesignColorsTokens.Background.Neutral.surfaceHighlight
            }
        }
        object Border {
            object Highlight { val primary = DesignColorsTokens.Border.Accent.primary }
            val Neutral = DesignColorsTokens.Border.Neutral
        }
        object Icon { val Neutral = DesignColorsTokens.Icon.Neutral }
        object Text {
            val Neutral = DesignColorsTokens.Text.Neutral
            object Warning { val primary = DesignColorsTokens.ContrastTheme.ContrastBackground.tone4 }
        }
    }

    object Sizes {
        object Match { val minWidth = SizeTokensTokens.ButtonSizes.size112 }
    }
}

/** Text colours by role under the palette paths that the mobile player reads. */
object Tokens {
    object Palettes {
        object NeutralScale {
            fun primary() = DesignColorsTokens.Text.Neutral.primary
            fun secondary() = DesignColorsTokens.Text.Neutral.secondary
            fun tertiary() = DesignColorsTokens.Text.Neutral.tertiary
        }
        object SuccessScale {
            fun main() = DesignColorsTokens.Text.Status.success
        }
    }
}

/** The compact shell frame's sizes, as it reads them from `ShellTheme.dimens`. */
object ShellTheme {
    val dimens get() = Dimens

    object Dimens {
        /** The space kept under the content while the keyboard is up and the tab bar hidden. */
        val keyboardBarPadding = SpacingScale.space8
        val itemGap = SpacingScale.itemGap
        val headerHeight = SizeTokensTokens.TouchTargetSizes.size56
        val searchFieldHeight = SpacingScale.space40
        val sectionGap = SpacingScale.space12
        val listBottomPadding = SpacingScale.space16
    }
}
