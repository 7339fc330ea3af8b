package com.velnoro.p3.ui.designsystem.tokens.color.surface

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** The page's neutral panels, tone3 the panel and tone5 a tile on it. */
object PrimarySurface {
    val tone3 = DesignColors.ContrastTheme.ContrastPrimary.tone3
    val tone5 = DesignColors.ContrastTheme.ContrastPrimary.tone5
}

/** The brand-tinted panels, from tone1 (deepest) to tone6 (lightest). */
object SecondarySurface {
    val tone1 = DesignColors.ContrastTheme.ContrastSecondary.tone1
    val tone3 = DesignColors.ContrastTheme.ContrastSecondary.tone3
    val tone5 = DesignColors.ContrastTheme.ContrastSecondary.tone5
    val tone6 = DesignColors.ContrastTheme.ContrastSecondary.tone6
}
