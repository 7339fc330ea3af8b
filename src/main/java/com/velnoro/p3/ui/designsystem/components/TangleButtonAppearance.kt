package com.velnoro.p3.ui.designsystem.components

/** How a button is filled: a solid or tonal fill, a fill on hover only (Ghost), or none (Link). */
enum class TangleButtonAppearance {
    Filled,
    Tonal,
    Ghost,
    Link,
}

/** The colour family of a button. */
enum class TangleButtonTone {
    Brand,
    Neutral,
    Destructive,
}

/** Text buttons: icon, padding and text size grow with the size. */
enum class TangleButtonSize {
    ExtraSmall,
    Small,
    Medium,
}

/** Icon buttons: the padding around the icon grows with the size. */
enum class TangleIconButtonSize {
    ExtraSmall,
    Small,
    Medium,
}

/** The state a button's colours are chosen for. */
enum class ButtonVisualState {
    Default,
    Hover,
    Disabled,
}
