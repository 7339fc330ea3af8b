package com.velnoro.p3.ui.designsystem.components

/** Item sizes of a popover icon grid. */
enum class TanglePopoverIconGridItemSize {
    Small,
    Medium,
}
