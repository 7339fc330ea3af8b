package com.velnoro.p3.ui.shell.compact.search

/**
 * Every action that targets a row carries its rowKey, so a handler can find the row by key rather
 * than by list position.
 */
internal sealed interface CompactSearchAction {
    data class QueryChanged(
        val query: String,
    ) : CompactSearchAction
    data class FilterSelected(
        val filter: CompactSearchFilter,
    ) : CompactSearchAction
    data class ToggleArtworkPlayback(
        val rowKey: String,
    ) : CompactSearchAction
    data class OpenLibraryTrack(
        val rowKey: String,
    ) : CompactSearchAction
    data class ToggleLibraryPlayback(
        val rowKey: String,
    ) : CompactSearchAction
    /**
     * Platform actions also carry platformId, because one row can offer several platforms.
     */
    data class SaveFromPlatform(
        val rowKey: String,
        val platformId: String,
    ) : CompactSearchAction
    data class PlayOnPlatform(
        val rowKey: String,
        val platformId: String,
    ) : CompactSearchAction
    data class OpenOnPlatform(
        val rowKey: String,
        val platformId: String,
    ) : CompactSearchAction
}
