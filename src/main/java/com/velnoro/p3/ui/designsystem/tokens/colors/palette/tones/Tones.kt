package com.velnoro.p3.ui.designsystem.tokens.colors.palette.tones

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** Single tones of [DesignColors] under the flat names their callers import. */
val darkSecondaryTone4 get() = DesignColors.DarkTheme.DarkSecondary.tone4
