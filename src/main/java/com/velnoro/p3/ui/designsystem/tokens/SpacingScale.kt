package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.unit.dp

/**
 * [CORE] Spacing design tokens.
 * Values range from 0 to 160 dp.
 */
object SpacingScale {
    /**
     * Names give the dp value directly, so space16 is 16 dp; the scale has gaps such as 14 and 28.
     */
    val space0 = 0.dp
    val space1 = 1.dp
    val space2 = 2.dp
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
}
