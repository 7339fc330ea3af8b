/*
 * Playlists section data for a source overview card: a count label, optional synced and read-only
 * rows, and a default disclaimer about read-only playlists.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Immutable

@Immutable
data class SourceOverviewListsCardPlaylists(
    val countLabel: String,
    val synced: SourceOverviewListsCardCollectionRow? = null,
    val readOnly: SourceOverviewListsCardCollectionRow? = null,
    val readOnlyDisclaimer: String =
        "Tracks in these playlists sync to Tangle, but you can\u2019t add tracks or rename the playlists.",
) {
    init {
        // At least one row must be given, so passing null for both throws IllegalArgumentException
        // on construction.
        require(synced != null || readOnly != null) {
            "Playlists requires a synced or read-only row."
        }
    }
}
