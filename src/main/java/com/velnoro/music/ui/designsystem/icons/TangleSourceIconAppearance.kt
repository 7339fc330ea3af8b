package com.velnoro.music.ui.designsystem.icons

/** Default draws a source icon in the neutral source colour, Branded in its own colours. */
enum class TangleSourceIconAppearance {
    Default,
    Branded,
}
