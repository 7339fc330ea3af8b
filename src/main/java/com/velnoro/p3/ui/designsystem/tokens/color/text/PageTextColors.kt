package com.velnoro.p3.ui.designsystem.tokens.color.text

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** Text on the page's dark surfaces: tone1 strongest, tone4 secondary, tone6 quiet. */
object PrimaryText {
    val tone1 = DesignColors.DarkTheme.DarkPrimary.tone1
    val tone4 = DesignColors.DarkTheme.DarkPrimary.tone4
    val tone6 = DesignColors.DarkTheme.DarkPrimary.tone6
}

/** Accented text: the supporter brand's red and an active link's colour. */
object AccentText {
    val sauceBossRed = DesignColors.DarkTheme.DarkTertiary.tone3
    val activeTabLabel = DesignColors.DarkTheme.DarkSecondary.tone1
}
