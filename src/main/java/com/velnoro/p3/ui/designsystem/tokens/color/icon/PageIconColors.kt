package com.velnoro.p3.ui.designsystem.tokens.color.icon

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** A quiet icon on a neutral tile. */
object PrimaryIcon {
    val tone4 = DesignColors.DarkTheme.DarkPrimary.tone4
}

/** An icon on a brand-tinted tile, such as a current perk's. */
object SecondaryIcon {
    val activeBullet = DesignColors.DarkTheme.DarkSecondary.tone1
}
