package com.velnoro.p3.ui.support

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

/**
 * Truncates a path-like string to fit within a pixel width, preserving the last path segment
 * when possible and inserting an ellipsis where needed.
 *
 * The [measure] function allows callers to supply their own pixel-width measurement
 * (for example, by using Compose's TextMeasurer).
 */
fun truncatePath(
    text: String,
    maxWidthPx: Int,
    measure: (String) -> Int,
    ellipsis: String
): String {
    // Even when the ellipsis alone is wider than the limit, it is returned rather than an empty
    // string.
    if (maxWidthPx <= 0) return ellipsis
    if (measure(text) <= maxWidthPx) return text

    val ellipsisWidth = measure(ellipsis)
    val budget = maxWidthPx - ellipsisWidth
    if (budget <= 0) return ellipsis

    // A forward slash wins over a backslash when both appear.
    val separator = if (text.contains('/')) '/' else if (text.contains('\\')) '\\' else null
    val lastSep = separator?.let { text.lastIndexOf(it) } ?: -1
    // The tail keeps its leading separator, so the result reads like "dir…/file.txt".
    val tail = if (lastSep >= 0) text.substring(lastSep) else text

    if (lastSep >= 0 && measure(tail) <= budget) {
        // Fit a prefix of the leading directories and preserve the last segment
        val head = text.substring(0, lastSep)
        // Width left for the directory prefix once the tail is reserved, e.g. budget 100 and tail
        // 60 leaves 40.
        val singleLength = budget - measure(tail)
        val prefix = takeFittingPrefix(head, singleLength, measure)
        return prefix + ellipsis + tail
    }

    // Fall back to taking from each end.
    val half = budget / 2
    // Each end gets half the budget, so the two ends together never exceed it.
    val prefix = takeFittingPrefix(text, half, measure)
    val suffix = takeFittingSuffix(text, half, measure)
    return prefix + ellipsis + suffix
}

fun truncateWithMeasurer(
    text: String,
    maxWidthPx: Int,
    measurer: TextMeasurer,
    style: TextStyle,
    ellipsis: String = "…"
): String {
    fun measure(s: String): Int = measureWidth(measurer, style, s)
    return truncatePath(text, maxWidthPx, ::measure, ellipsis)
}

/**
 * Binary search for the longest prefix within maxPx; this assumes width never shrinks as
 * characters are added.
 */
private fun takeFittingPrefix(s: String, maxPx: Int, measure: (String) -> Int): String {
    if (maxPx <= 0 || s.isEmpty()) return ""
    var low = 0
    var high = s.length
    var result = ""
    while (low <= high) {
        val mid = (low + high) / 2
        val candidate = s.take(mid)
        if (measure(candidate) <= maxPx) {
            result = candidate
            low = mid + 1
        } else {
            high = mid - 1
        }
    }
    return result
}

/**
 * Same search as the prefix version, counting characters from the end.
 */
private fun takeFittingSuffix(s: String, maxPx: Int, measure: (String) -> Int): String {
    if (maxPx <= 0 || s.isEmpty()) return ""
    var low = 0
    var high = s.length
    var result = ""
    while (low <= high) {
        val mid = (low + high) / 2
        val candidate = s.takeLast(mid)
        if (measure(candidate) <= maxPx) {
            result = candidate
            low = mid + 1
        } else {
            high = mid - 1
        }
    }
    return result
}

private fun measureWidth(measurer: TextMeasurer, style: TextStyle, text: String): Int {
    return measurer.measure(text, style, maxLines = 1).size.width
}
