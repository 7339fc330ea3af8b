package com.velnoro.p3.ui.designsystem.components

/** Progress bar heights. */
enum class TangleProgressBarSize {
    Small,
    Medium,
}
