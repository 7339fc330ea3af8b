package com.velnoro.app.ui.shell.compact.library

/** Trailing sync label shared by tile + list rows. */
internal fun syncStatusLabel(isSyncing: Boolean, isRestoring: Boolean): String? =
    when {
        // Checked first so an import wins when both flags are set.
        isRestoring -> "Importing…"
        isSyncing -> "Syncing…"
        else -> null
    }

/**
 * Filters library rows case-insensitively on the row title and the "also known as"
 * names. A blank/whitespace query returns [rows] unchanged.
 */
internal fun filterLibraryRows(
    rows: List<CompactLibraryRowUiModel>,
    query: String,
): List<CompactLibraryRowUiModel> {
    // Trimming makes a whitespace-only query match everything instead of only titles containing
    // spaces.
    val needle = query.trim()
    if (needle.isEmpty()) return rows
    // An empty alsoKnownAs list leaves the title as the only match source.
    return rows.filter { row ->
        row.title.contains(needle, ignoreCase = true) ||
            row.alsoKnownAs.any { it.contains(needle, ignoreCase = true) }
    }
}

/** Joins a count and its plural noun, dropping the trailing "s" for a count of "1". */
internal fun formatCountLabel(count: String, noun: String): String =
    if (count == "1") "1 ${noun.removeSuffix("s")}" else "$count $noun"
