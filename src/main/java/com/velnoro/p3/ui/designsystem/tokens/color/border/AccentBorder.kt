package com.velnoro.p3.ui.designsystem.tokens.color.border

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** The brand's accent edge. */
object AccentBorder {
    val brandAccent = DesignColors.AccentTheme.AccentSecondary.tone2
}
