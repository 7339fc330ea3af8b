package com.velnoro.p3.ui.designsystem.theme.color.status

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

object StatusColors {
    val warning = DesignColors.ContrastTheme.ContrastBackground.tone1
}
