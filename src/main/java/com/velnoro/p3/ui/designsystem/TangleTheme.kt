/*
 * Supplies the design token objects to a composition through static composition locals and exposes
 * them again, under several names, through the TangleTheme object's getters, which forward to
 * TangleDesignSystem. Each local's default factory returns the same object that TangleTheme
 * provides, so spacing, radii, strokes and typography read outside the wrapper resolve to the same
 * tokens.
 */
package com.velnoro.p3.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import com.velnoro.p3.ui.designsystem.tokens.BorderWidths
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.Dimens
import com.velnoro.p3.ui.designsystem.tokens.LocalInterFontFamily
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SemanticColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.designsystem.tokens.TangleTypography
import com.velnoro.p3.ui.designsystem.tokens.interFontFamily

private val LocalColors = staticCompositionLocalOf { DesignColors }

private val LocalElevation = staticCompositionLocalOf { SemanticColors }

private val LocalShapes = staticCompositionLocalOf { MotionTokens }

/**
 * Internal rather than private so that TangleDesignSystem's getters can read it with current.
 */
internal val LocalSpacing = staticCompositionLocalOf { SpacingScale }

private val LocalMotion = staticCompositionLocalOf { SizeTokens }

internal val LocalRadii = staticCompositionLocalOf { Dimens }

/**
 * Read by three TangleDesignSystem getters, strokes, borders and dimensions, which all return the
 * same BorderWidths.
 */
internal val LocalStrokes = staticCompositionLocalOf { BorderWidths }

internal val LocalTypography = staticCompositionLocalOf { TangleTypography }

/**
 * Root theme wrapper that provides all design tokens to the composition tree.
 */
@Composable
fun TangleTheme(content: @Composable () -> Unit) {
    // Being static locals, a provided value that changes invalidates the whole content lambda
    // rather than only the places that read it.
    CompositionLocalProvider(
        LocalColors provides DesignColors,
        LocalElevation provides SemanticColors,
        LocalShapes provides MotionTokens,
        LocalSpacing provides SpacingScale,
        LocalMotion provides SizeTokens,
        LocalRadii provides Dimens,
        LocalStrokes provides BorderWidths,
        LocalTypography provides TangleTypography,
        LocalInterFontFamily provides interFontFamily()
    ) {
        content()
    }
}

/**
 * The tokens of [TangleDesignSystem] under the names that callers read from `TangleTheme`.
 */
object TangleTheme {
    val spacing @Composable @ReadOnlyComposable get() = TangleDesignSystem.spacing
    val typography @Composable @ReadOnlyComposable get() = TangleDesignSystem.typography
    val radii @Composable @ReadOnlyComposable get() = TangleDesignSystem.radii
    /**
     * Same value as radii, as borderWidth is for strokes, so callers using either name get
     * identical tokens.
     */
    val radius @Composable @ReadOnlyComposable get() = TangleDesignSystem.radii
    val strokes @Composable @ReadOnlyComposable get() = TangleDesignSystem.strokes
    val borderWidth @Composable @ReadOnlyComposable get() = TangleDesignSystem.strokes
}
