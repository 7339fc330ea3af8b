package com.velnoro.p3.ui.designsystem.components

/** Inline in a row, or full width in a sheet. */
enum class TangleSegmentedControlAppearance {
    Inline,
    Sheet,
}
