package com.velnoro.p3.ui.designsystem.tokens.colors.surface.card

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** Card surface tones: ContrastPrimary's dark tones, so light card text stays readable. */
val CardColors get() = DesignColors.ContrastTheme.ContrastPrimary
