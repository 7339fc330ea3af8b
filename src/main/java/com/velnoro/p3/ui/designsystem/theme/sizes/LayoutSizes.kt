package com.velnoro.p3.ui.designsystem.theme.sizes

import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

object LayoutSizes {
    /** The narrowest the work area's content is laid out before it scrolls sideways. */
    val minContentWidth = SizeTokens.ContainerSizes.width700
}
