package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.graphics.Color
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Content and styling for one card; the colours default to neutral surface tones for the normal and
 * hovered states.
 */
data class TangleCardData(
    val appearance: TangleCardAppearance,
    val title: String,
    val secondary: String,
    val counter: String,
    val tooltip: String? = null,
    val source: SourceKind? = null,
    val listType: TangleCardListType? = null,
    val dotTone: TangleCardDotTone? = null,
    val counterWarningPrefixLength: Int = 0,
    val defaultBackground: Color = DesignColors.ContrastTheme.ContrastPrimary.tone3,
    val hoverBackground: Color = DesignColors.ContrastTheme.ContrastPrimary.tone5,
)
