/*
 * Exposes an optional search-return recorder through composition and forwards submitted text to it
 * after filtering.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalCompactSearchReturns: ProvidableCompositionLocal<CompactSearchReturns?> =
    staticCompositionLocalOf { null }

fun submitSearchReturn(
    returns: CompactSearchReturns?,
    query: String,
    text: String,
    origin: CompactSearchReturns.Origin,
) {
    val ref = returns ?: return
    val trimmed = text.trim()
    // Blank text, or text whose trimmed form equals the query, is not recorded; e.g. " abc " with
    // query "abc" is dropped.
    if (trimmed.isEmpty() || trimmed == query) return
    ref.record(CompactSearchReturns.Submission(query, trimmed, origin))
}
