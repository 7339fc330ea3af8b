package com.velnoro.p3.ui.designsystem.components

/** Text field heights: Small for dense rows, Medium for forms. */
enum class TangleInputSize {
    Small,
    Medium,
}
