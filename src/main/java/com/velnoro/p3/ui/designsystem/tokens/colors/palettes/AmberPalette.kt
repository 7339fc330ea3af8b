package com.velnoro.p3.ui.designsystem.tokens.colors.palettes

import com.velnoro.p3.ui.designsystem.tokens.Palettes

object AmberPalette {
    val accent = Palettes.WarningScale.tone6
}
