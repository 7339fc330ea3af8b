package com.velnoro.p3.ui.shell.compact.search

/**
 * Every action that targets a row carries its key, so a handler can find the row by key rather
 * than by list position.
 */
sealed interface CompactSearchAction {
    data class QueryChanged(
        val query: String,
    ) : CompactSearchAction
    data class FilterChanged(
        val filter: CompactSearchFilter,
    ) : CompactSearchAction
    data class TogglePreview(
        val key: String,
    ) : CompactSearchAction
    data class OpenLibraryTrack(
        val key: String,
    ) : CompactSearchAction
    data class ToggleLibraryPlayback(
        val key: String,
    ) : CompactSearchAction
    /**
     * Platform actions also carry source, because one row can offer several platforms.
     */
    data class SaveSource(
        val key: String,
        val source: String,
    ) : CompactSearchAction
    data class PlaySource(
        val key: String,
        val source: String,
    ) : CompactSearchAction
    data class OpenSource(
        val key: String,
        val source: String,
    ) : CompactSearchAction
}
