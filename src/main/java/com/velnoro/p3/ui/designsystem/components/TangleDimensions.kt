package com.velnoro.p3.ui.designsystem.components

import com.velnoro.p3.ui.designsystem.tokens.SizeTokens.ComponentPaddings

/**
 * Padding tokens private to this file, named by position rather than purpose.
 */
private object TangleDimensions {
    val firstDimension = ComponentPaddings.size12
    val secondDimension = ComponentPaddings.size6
    val thirdDimension = ComponentPaddings.size24
    val fourthDimension = ComponentPaddings.size3
}
