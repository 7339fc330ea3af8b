package com.velnoro.app.ui.shell.library

/**
 * Tells the library screen what to show for one population mode. Most fields are independent
 * flags, so any mix of them can occur together.
 */
data class LibraryPopulationPresentation(
    /** Library population mode this presentation is for. */
    val mode: LibraryPopulationMode,
    /** True when the previous table should stay shown. */
    val holdTable: Boolean,
    /** True when the restoring label should be shown. */
    val showRestoringLabel: Boolean,
    /** True when skeleton rows are shown. */
    val showSkeleton: Boolean,
    /** True when the top summary cards are shown. */
    val showTopCards: Boolean,
    /** How sidebar roots should animate on this render pass. */
    val sidebarEnterPolicy: LibrarySidebarEnterPolicy,
    /** True when library counts should be hidden. */
    val suppressCounts: Boolean,
    /** True when pending change details are shown. */
    val showPendingChanges: Boolean,
    /** True when source sync spinners are shown. */
    val showSourceSyncSpinners: Boolean,
    /** Source root ids that show a sync spinner, or null. */
    val spinningSourceRootIds: Set<String>? = null,
    /** True when the sync resolve status is shown. */
    val showSyncResolveStatus: Boolean,
    /** True when sync details are shown in the library footer. */
    val showFooterSyncDetails: Boolean,
    /** User-facing label for restoring states, or null when no restoring label applies. */
    val restoringLabel: String? = null,
    /** User-facing library footer sync copy, or null. */
    val footerSyncLabel: String? = null,
    /** Cloud sync status to show. */
    val cloudSyncStatus: LibraryCloudSyncStatus = LibraryCloudSyncStatus.Hidden,
    /** Progress fraction, or null when there is none. */
    val progressFraction: Float? = null,
) {
    /** True when the table is held or new sidebar roots should animate in. */
    val shouldAnimateRoots: Boolean
        get() = holdTable || sidebarEnterPolicy == LibrarySidebarEnterPolicy.AnimateNewRoots
}
