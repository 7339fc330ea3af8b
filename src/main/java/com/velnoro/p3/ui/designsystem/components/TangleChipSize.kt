package com.velnoro.p3.ui.designsystem.components

/** Chip heights. */
enum class TangleChipSize {
    ExtraSmall,
    Small,
}

/** Whether a filter chip includes or excludes its value. */
enum class TangleChipParticipation {
    Included,
    Excluded,
}

/** The state a chip's colours are chosen for. */
enum class TangleChipVisualState {
    Inactive,
    ActiveIncluded,
    ActiveExcluded,
}
