package com.velnoro.p3.ui.designsystem.components

import com.velnoro.p3.ui.designsystem.tokens.SizeTokens.ComponentPaddings

/**
 * Padding tokens private to this file, named by position rather than purpose.
 */
internal object TangleDimensions {
    val firstDimension = ComponentPaddings.size12
    val secondDimension = ComponentPaddings.size6
    val thirdDimension = ComponentPaddings.size24
    val fourthDimension = ComponentPaddings.size3

    /** The scrollbar reads two of them by role: the padding at each end of the track, and the shortest thumb. */
    val trackPadding get() = fourthDimension
    val minThumbLength get() = thirdDimension

    /** The object itself, under the names the scrollbar code reaches it by. */
    val ScrollbarSpacing get() = this
    val default get() = this
}
