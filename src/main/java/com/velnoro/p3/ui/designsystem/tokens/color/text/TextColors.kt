package com.velnoro.p3.ui.designsystem.tokens.color.text

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

object NeutralTextColors {
    val primary = DesignColors.DarkTheme.DarkPrimary.tone1
    val secondary = DesignColors.DarkTheme.DarkPrimary.tone4
    val disabled = DesignColors.DarkTheme.DarkPrimary.tone8
}

object TangleTextColors {
    val standard = DesignColors.DarkTheme.DarkSecondary.tone2
}
