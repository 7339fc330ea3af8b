package com.velnoro.p3.ui.designsystem.tokens.states

import com.velnoro.p3.ui.designsystem.tokens.BadgeRoleTokens
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** Colours of pending states; a null slot leaves the caller's own colour in place. */
object StateColors {
    /** Something marked for deletion: a red outline, nothing else changed. */
    val deletion = BadgeRoleTokens(
        background = null,
        border = DesignColors.ContrastTheme.ContrastSurface.tone2,
        text = null,
        icon = null,
    )
}
