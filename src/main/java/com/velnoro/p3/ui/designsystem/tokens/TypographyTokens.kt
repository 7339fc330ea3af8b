/*
 * Builds the app's text styles on Inter. Inter takes a family provided through
 * LocalInterFontFamily, or else builds one from the four bundled font files. textStyle puts that
 * family together with a size, line height and weight, and monoStyle adds digit features on top.
 * Each of these is composable, so each must be read inside a composition.
 */
package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import org.jetbrains.compose.resources.Font
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.inter_bold
import lanvera.composeapp.generated.resources.inter_medium
import lanvera.composeapp.generated.resources.inter_regular
import lanvera.composeapp.generated.resources.inter_semibold

// Inter font family for use throughout the design system; when none is provided, the bundled fonts are used.
val LocalInterFontFamily = staticCompositionLocalOf<FontFamily?> { null }

/**
 * Read from the composition, so a provider higher in the tree replaces the family for everything
 * below it.
 */
val Inter: FontFamily
    @Composable
    get() {
        val systemFontFamily = LocalInterFontFamily.current
        // With no provider, a new family is built on each read.
        return systemFontFamily ?: interFontFamily()
    }

@Composable
fun interFontFamily(): FontFamily {
    return FontFamily(
        Font(Res.font.inter_regular, FontWeight.Normal),
        Font(Res.font.inter_medium, FontWeight.Medium),
        Font(Res.font.inter_semibold, FontWeight.SemiBold),
        Font(Res.font.inter_bold, FontWeight.Bold)
    )
}

/** Style factories that [TangleTypography] builds each style with. */
object TypographyTokens {
@Composable
fun textStyle(
    fontSize: TextUnit,
    lineHeight: TextUnit,
    fontWeight: FontWeight
): TextStyle {
    val family = Inter
    // Text is centered within its line height, and Trim.None keeps the extra space above the first
    // line and below the last.
    return TextStyle(
        fontFamily = family,
        fontSize = fontSize,
        fontWeight = fontWeight,
        lineHeight = lineHeight,
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None
        )
    )
}

/**
 * Keeps every textStyle setting and turns on lining, tabular figures, so digits share one width
 * and line up in columns.
 */
@Composable
fun monoStyle(
    fontSize: TextUnit,
    lineHeight: TextUnit,
    fontWeight: FontWeight
): TextStyle = textStyle(fontSize, lineHeight, fontWeight).copy(
    fontFeatureSettings = "lnum, tnum"
)
}
