package com.velnoro.app.ui.shell.syncresolve

/** Tags for the compact sync tab. */
object CompactSyncTabTags {
    /**
     * Tags embed the enum constant name, so renaming a CompactSyncReviewKind value changes the tag
     * that tests look up.
     */
    fun cardTag(kind: CompactSyncReviewKind): String = "compact-sync-tab:card:${kind.name}"
    /**
     * The review and rescan tags share the card tag's scheme and differ only in the middle
     * segment, giving one distinct tag per kind.
     */
    internal fun reviewTag(kind: CompactSyncReviewKind): String = "compact-sync-tab:review:${kind.name}"
    internal fun rescanTag(kind: CompactSyncReviewKind): String = "compact-sync-tab:rescan:${kind.name}"
}

/** The kinds of review the compact Sync tab offers a card for. */
enum class CompactSyncReviewKind { Changes, Duplicates, Combine }
