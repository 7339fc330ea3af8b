package com.velnoro.p3.ui.designsystem.components

/** The colour family of a split button. */
enum class TangleSplitButtonTone {
    Brand,
    Neutral,
}

/** How a split button is filled. */
enum class TangleSplitButtonAppearance {
    Filled,
    Tonal,
}
