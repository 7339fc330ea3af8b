package com.velnoro.p3.ui.designsystem.tokens

/**
 * Table row colours: the fill for each row state, the divider between rows and the stars of a
 * rating cell. Selected rows take the brand's deepest tones so light row text stays readable.
 */
object RowColors {
    val default = DesignColors.ContrastTheme.ContrastPrimary.tone1
    val hovered = DesignColors.ContrastTheme.ContrastPrimary.tone3
    val selected = Palettes.PrimaryScale.tone12
    val selectedHovered = Palettes.PrimaryScale.tone11
    val divider = DesignColors.ContrastTheme.ContrastPrimary.tone3
    val filledColor = DesignColors.ContrastTheme.ContrastBackground.tone4
    val emptyColor = DesignColors.ContrastTheme.ContrastPrimary.tone7

    // The same colours under the names the table cells read.
    val defaultBackground get() = default
    val hoverBackground get() = hovered
    val activeBackground get() = selected
    val emphasizedBackground get() = selectedHovered
    val dividerColor get() = divider
}
