/*
 * Pairs a list of chip widths with an overflow count for one compact row.
 */
package com.velnoro.app.ui.shell.library

internal data class CompactRowChipPlan(val chipWidths: List<Int>, val overflowCount: Int)
