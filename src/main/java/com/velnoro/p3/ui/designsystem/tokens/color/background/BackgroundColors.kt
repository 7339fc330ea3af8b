package com.velnoro.p3.ui.designsystem.tokens.color.background

import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.Palettes

/** Neutral fills in three steps of lift, each with its hovered tone. */
object NeutralBackgroundColors {
    val level1 = DesignColors.ContrastTheme.ContrastPrimary.tone1
    val level1Hovered = DesignColors.ContrastTheme.ContrastPrimary.tone3
    val level2 = DesignColors.ContrastTheme.ContrastPrimary.tone3
    val level2Hovered = DesignColors.ContrastTheme.ContrastPrimary.tone5
    val level3 = DesignColors.ContrastTheme.ContrastPrimary.tone5
    val level3Hovered = DesignColors.ContrastTheme.ContrastPrimary.tone7
}

/** Files tags sit on a neutral fill; their amber shows in the icon and border. */
object FilesBackgroundColors {
    val standard = NeutralBackgroundColors.level2
    val hovered = NeutralBackgroundColors.level2Hovered
}

/** The brand's deepest tones, for Tangle's own and combined tags. */
object TangleBackgroundColors {
    val standard = Palettes.PrimaryScale.tone12
    val hovered = Palettes.PrimaryScale.tone11
}
