package com.velnoro.p3.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import com.velnoro.p3.ui.designsystem.tokens.BorderWidths
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.Dimens
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.designsystem.tokens.TangleTypography

/**
 * Tangle Design System façade for the design tokens provided by [TangleTheme].
 */
object TangleDesignSystem {

    /** Text colours by emphasis, as some callers name them. */
    val colors: TextColors get() = TextColors

    /** Current spacing scale. */
    @get:Composable
    @get:ReadOnlyComposable
    val spacing: SpacingScale
        get() = LocalSpacing.current

    /** Current radius scale. */
    @get:Composable
    @get:ReadOnlyComposable
    val radii: Dimens
        get() = LocalRadii.current

    /** Current stroke scale. */
    @get:Composable
    @get:ReadOnlyComposable
    val strokes: BorderWidths
        get() = LocalStrokes.current

    /** Current typography tokens. */
    @get:Composable
    @get:ReadOnlyComposable
    val typography: TangleTypography
        get() = LocalTypography.current

    /** The stroke scale, under the name some callers use. */
    @get:Composable
    @get:ReadOnlyComposable
    val borders: BorderWidths
        get() = LocalStrokes.current

    /** The stroke scale, as the bottom sheet gallery names it. */
    @get:Composable
    @get:ReadOnlyComposable
    val dimensions: BorderWidths
        get() = LocalStrokes.current
}

/** Text colours by emphasis: light tones of DarkPrimary. */
object TextColors {
    val textStrong = DesignColors.DarkTheme.DarkPrimary.tone1
    val textDefault = DesignColors.DarkTheme.DarkPrimary.tone1
    val textSubtle = DesignColors.DarkTheme.DarkPrimary.tone4
}
