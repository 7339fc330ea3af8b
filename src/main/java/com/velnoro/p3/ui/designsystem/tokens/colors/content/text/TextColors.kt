package com.velnoro.p3.ui.designsystem.tokens.colors.content.text

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** The content text tones: DarkPrimary's light tones, as text on the dark surfaces takes them. */
val TextColors get() = DesignColors.DarkTheme.DarkPrimary
