/*
 * Renders a Float as text by rounding to hundredths or tenths as an Int, then joining the whole
 * and fractional parts.
 */
package com.velnoro.p3.ui.screens.tracks.uimodel

import kotlin.math.roundToInt

internal fun Float.formatTwoDecimals(): String {
    val hundredths = (this * 100).roundToInt()
    val whole = hundredths / 100
    val fraction = kotlin.math.abs(hundredths % 100).toString().padStart(2, '0')
    return "$whole.$fraction"
}

internal fun Float.formatOneDecimal(): String {
    val tenths = (this * 10).roundToInt()
    val wholePart = tenths / 10
    val fraction = kotlin.math.abs(tenths % 10)
    if (fraction == 0) {
        return wholePart.toString()
    }
    // Integer division drops the sign near zero: -0.3 gives tenths -3 and wholePart 0, so the
    // minus is restored here.
    val sign = if (tenths < 0 && wholePart == 0) "-" else ""
    return "$sign$wholePart.$fraction"
}
