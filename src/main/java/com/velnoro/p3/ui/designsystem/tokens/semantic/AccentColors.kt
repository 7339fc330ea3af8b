package com.velnoro.p3.ui.designsystem.tokens.semantic

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** The brand accent tones: ContrastSecondary's purples. */
val AccentColors get() = DesignColors.ContrastTheme.ContrastSecondary
