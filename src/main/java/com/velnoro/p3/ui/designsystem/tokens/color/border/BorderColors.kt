package com.velnoro.p3.ui.designsystem.tokens.color.border

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

object NeutralBorderColors {
    val standard = DesignColors.ContrastTheme.ContrastPrimary.tone7
    val muted = DesignColors.ContrastTheme.ContrastPrimary.tone5
}

object FilesBorderColors {
    val standard = DesignColors.NeutralTheme.NeutralFaint.tone1
}

object TangleBorderColors {
    val standard = DesignColors.ContrastTheme.ContrastSecondary.tone4
}
