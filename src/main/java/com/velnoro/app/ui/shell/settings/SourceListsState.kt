/*
 * Models a source's lists card as either synced playlists and/or tags, or an empty state with a
 * message.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Immutable

sealed interface SourceListsState {
    @Immutable
    data class HasLists(
        val playlists: SourceOverviewListsCardPlaylists? = null,
        val tags: SourceOverviewListsCardTags? = null,
    ) : SourceListsState {
        /**
         * Building HasLists with both fields null throws IllegalArgumentException, so callers with
         * nothing to show must use Empty.
         */
        init {
            require(playlists != null || tags != null) {
                "HasLists requires playlists or tags. Use Empty when the source has no lists."
            }
        }
    }

    data class Empty(
        val message: String = "No lists synced yet.",
    ) : SourceListsState
}
