package com.velnoro.music.ui.designsystem.icons

/** Icon sizes, in dp as the number says; see [iconSize]. */
enum class TangleIconSize {
    Icon16,
    Icon18,
    Icon20,
    Icon24,
    Icon32,
}
