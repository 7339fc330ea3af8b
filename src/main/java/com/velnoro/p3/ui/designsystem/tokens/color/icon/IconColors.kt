package com.velnoro.p3.ui.designsystem.tokens.color.icon

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** Icon tints: light on the dark surfaces, [inverted] for icons on light fills. */
object NeutralIconColors {
    val primary = DesignColors.LightTheme.LightPrimary.tone1
    val muted = DesignColors.LightTheme.LightPrimary.tone8
    val inverted = DesignColors.ContrastTheme.ContrastPrimary.tone1
}

object FilesIconColors {
    val primary = DesignColors.NeutralTheme.NeutralFaint.tone1
}

object TangleIconColors {
    val primary = DesignColors.AccentTheme.AccentSecondary.tone2
}
