/*
 * Builds the user-facing strings for pull refresh from counts, places, sync kinds and cloud-check
 * results. The functions keep no state.
 */
package com.velnoro.p3.ui.shell.compact.refresh

/** User-facing copy for pull refresh. */
object PullRefreshText {
    /**
     * A count of 1 gives "Sync 1 source", and any other count, zero included, takes the plural.
     */
    fun syncCountLabel(count: Int): String = "Sync $count ${if (count == 1) "source" else "sources"}"

    fun sourcesSyncDescription(place: String): String =
        "Gets the latest tracks and order from $place. Usually under a minute. You\u2019ll see what changed before anything is applied."

    fun syncPreferenceLabel(kind: PullRefreshSyncKind): String = when (kind) {
        PullRefreshSyncKind.Sources -> "Sync sources without asking when I pull"
        PullRefreshSyncKind.Playlists -> "Sync playlists without asking when I pull"
    }

    /**
     * The Updated text matches the filtered-view message, but the up-to-date wording differs from
     * it.
     */
    fun cloudCheckLabel(result: CloudCheckResult): String = when (result) {
        CloudCheckResult.UpToDate -> "Your Tangle cloud is up to date"
        CloudCheckResult.Updated -> "Updated from your other devices"
    }
}
