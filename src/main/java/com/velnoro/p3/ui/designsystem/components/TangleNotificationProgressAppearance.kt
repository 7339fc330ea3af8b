package com.velnoro.p3.ui.designsystem.components

/** Whether a notification's progress shows a fraction or runs without one. */
enum class TangleNotificationProgressAppearance {
    Determinate,
    Indeterminate,
}
