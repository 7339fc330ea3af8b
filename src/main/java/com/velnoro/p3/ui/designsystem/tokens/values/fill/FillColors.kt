package com.velnoro.p3.ui.designsystem.tokens.values.fill

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

object FillColors {
    val accent = DesignColors.ContrastTheme.ContrastSecondary.tone4
}
