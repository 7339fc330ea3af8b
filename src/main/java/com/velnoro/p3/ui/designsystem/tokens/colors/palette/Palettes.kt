package com.velnoro.p3.ui.designsystem.tokens.colors.palette

import com.velnoro.p3.ui.designsystem.tokens.Palettes

/** Single tones of [Palettes] under the names that the match cells use. */
object Emerald {
    val bright = Palettes.SuccessScale.tone5
}

object Slate {
    val s400 = Palettes.NeutralScale.tone6
    val s600 = Palettes.NeutralScale.tone8
}

object WarningPalette {
    val base = Palettes.WarningScale.tone6
}
