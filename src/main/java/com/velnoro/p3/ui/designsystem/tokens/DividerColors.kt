package com.velnoro.p3.ui.designsystem.tokens

/** The colour of dividers between sections, such as above and below a scrolling dialog body. */
object DividerColors {
    val line = DesignColors.Border.Divider.base
}
