package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.unit.dp

/**
 * [CORE] Spacing design tokens.
 * Values range from 0 to 160 dp.
 */
object SpacingScale {
    /** The scale itself, for callers that read it as TangleDesignSystem.spacing() and the like. */
    operator fun invoke() = this
    /**
     * Names give the dp value directly, so space16 is 16 dp; the scale has gaps such as 14 and 28.
     */
    val space0 = 0.dp
    val space1 = 1.dp
    val space2 = 2.dp
    val space3 = 3.dp
    val space4 = 4.dp
    val space6 = 6.dp
    val space8 = 8.dp
    val space10 = 10.dp
    val space12 = 12.dp
    val space16 = 16.dp
    val space20 = 20.dp
    val space24 = 24.dp
    val space32 = 32.dp
    val space40 = 40.dp
    val space48 = 48.dp
    val space64 = 64.dp
    val space80 = 80.dp
    /**
     * Private, so 96 dp is skipped for callers and the public steps jump from 80 to 120.
     */
    private val space96 = 96.dp
    val space120 = 120.dp
    val space128 = 128.dp
    val space160 = 160.dp

    // Role names that callers read from TangleDesignSystem.spacing.
    val tiny = space2
    val xxs = space2
    val xxSmall = space2
    val Spacing2 = space2
    val extraSmall = space4
    val xsmall = space4
    val tight = space4
    val inline = space4
    val popoverGap = space4
    val textGap = space4
    val Spacing4 = space4
    val dot = space6
    val indicatorHeight = space40
    val chipGap = space6
    val small = space8
    val sm = space8
    val s = space8
    val gap = space8
    val itemGap = space8
    val gridGap = space8
    val itemSpacing = space8
    val contentGap = space8
    val stack = space8
    val stackGap = space8
    val noteGap = space8
    val fieldGap = space8
    val compactTop = space8
    // The room a popup keeps from the window's top and bottom edges.
    val topInset = space8
    val bottomInset = space8
    val smallPlus = space10
    val mediumMinus = space10
    val medium = space12
    val md = space12
    val inset = space12
    val titleInset = space12
    val horizontal = space12
    val large = space16
    val lg = space16
    val horizontalPadding = space16
    val contentHorizontal = space24
    val iconSize = space16
    val xl = space24
    val none = space0
    val xs = space4
    val extraLarge = space24
    val gutter = space16
    val nestedIndent = space24
    val sectionGap = space24
    val sectionPadding = space16
    // What a popover's scrolling body leaves of the popover's height for its header.
    val popoverInset = space48
    val sectionSpacing = space24
    val wide = space32
    val vertical = space8
    fun vertical() = vertical
    fun horizontal() = horizontal
    fun horizontalPadding() = horizontalPadding
    fun large() = large
    fun verticalPadding() = space8
    val verticalPadding = space8
    fun inlineGap() = space4
    fun iconGap() = space6
    fun contentGap() = contentGap
    fun cellVertical() = space8
    fun cellLeading() = space12
    fun cellTrailing() = space12
}
