package com.velnoro.p3.ui.designsystem.components

/** The side on which a row has more content than it shows. */
enum class TangleHorizontalOverflowDirection {
    Left,
    Right,
}
