/*
 * Fixed onboarding layout sizes, with height helpers that grow by one row step for each row after
 * the first.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.ui.unit.dp

object OnboardingDimens {
    val contentHeight = 300

    val smallGap = 8.dp
    val largeGap = 12.dp
    val titleGap = 12.dp

    val cardHeight = 300
    val expandedHeight = 160 + cardHeight + 80
    val rowStep = 80
    val topInset = 200
    val tileWidth = 200
    val tileHeight = 200

    fun rowsEnd(rowCount: Int): Int = rowTop(rowCount) + 80

    fun tileStart(rowCount: Int): Int = rowsEnd(rowCount) + tileWidth + 80

    private fun rowTop(index: Int): Int = expandedHeight + rowStep * (index - 1).coerceAtLeast(0) + topInset

    /**
     * The tile term always wins, e.g. for one row: rowTop 740, tileStart 1100, total 1300. Each
     * extra row adds 80, and zero rows count as one.
     */
    fun totalHeight(rowCount: Int): Int = maxOf(
        contentHeight,
        rowTop(rowCount),
        160 + cardHeight,
        tileStart(rowCount) + tileHeight,
    )
}
