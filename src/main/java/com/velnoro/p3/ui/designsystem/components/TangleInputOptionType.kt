package com.velnoro.p3.ui.designsystem.components

/** The control an input option row shows. */
enum class TangleInputOptionType {
    Checkbox,
    Radio,
    Switch,
}
