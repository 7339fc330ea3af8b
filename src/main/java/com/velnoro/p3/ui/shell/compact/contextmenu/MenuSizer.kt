package com.velnoro.p3.ui.shell.compact.contextmenu

/** Geometry for the context menu's item rows. Row heights scale with the density (never below
 *  1x); the gap between non-empty sections is a fixed amount. */
internal object MenuSizer {
    /** The most label lines that add to a row's height. */
    private const val MENU_MAX_LABEL_LINES = 2

    private const val MENU_MIN_ROW_HEIGHT_DP = 44f
    private const val MENU_MIN_ROW_HEIGHT_SECOND_LINE_DP = 22f
    private const val MENU_MIN_GAP_DP = 8f

    /**
     * Line counts are clamped to 1..2 and the scale to at least 1, so a 3-line label at scale 2
     * gives (44 + 22) * 2 = 132.
     */
    fun minRowHeight(densityScale: Float, lineCount: Int): Float =
        (MENU_MIN_ROW_HEIGHT_DP +
            (lineCount.coerceIn(1, MENU_MAX_LABEL_LINES) - 1) * MENU_MIN_ROW_HEIGHT_SECOND_LINE_DP) *
            densityScale.coerceAtLeast(1f)

    /** The menu card's total height for [rows] — one inner list per section, holding each row's
     *  label line count. Every row's height is added up, plus one gap between each pair of
     *  non-empty sections. */
    fun menuHeight(rows: List<List<Int>>, densityScale: Float): Float {
        val nonEmptySections = rows.count { it.isNotEmpty() }
        // Sums in Double to avoid Float accumulation error; two non-empty sections of one
        // single-line row each at scale 1 give 44 + 44 + 8 = 96.
        return rows.sumOf { section ->
            section.sumOf { lineCount -> minRowHeight(densityScale, lineCount).toDouble() }
        }.toFloat() + MENU_MIN_GAP_DP * (nonEmptySections - 1).coerceAtLeast(0)
    }
}
