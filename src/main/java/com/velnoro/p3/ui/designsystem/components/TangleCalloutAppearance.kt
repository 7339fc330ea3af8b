package com.velnoro.p3.ui.designsystem.components

/** The message kind a callout shows; [toVisuals] gives its border, icon and tint. */
enum class TangleCalloutAppearance {
    Info,
    Warning,
    Error,
    Success,
}
