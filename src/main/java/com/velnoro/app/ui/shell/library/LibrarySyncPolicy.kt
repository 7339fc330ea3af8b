/*
 * Turns cloud-sync inputs into what the library screen shows. populationModeFor picks a mode from
 * the collection snapshot and the import and sync flags, and populationState expands that mode
 * into a LibraryPopulationPresentation, using statusMessage (which goes through resolveSyncState)
 * for the footer label and sourceTagsOf for the spinning source roots. The remaining functions
 * handle "source:" tag strings for filtering and map a sync state to a progress value. Nothing is
 * stored, so each result depends only on the arguments.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.api.sync.CollectionSourceParser
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.domain.sync.collection.CollectionSnapshot
import com.velnoro.p3.domain.sync.collection.CollectionSyncDebugStatus
import com.velnoro.p3.domain.sync.collection.CollectionSyncState
import com.velnoro.p3.ui.screens.tracks.sidebar.SidebarBuilder

/** How the library shows the cloud library's and the sources' syncs: the population mode and what each mode shows. */
internal object LibrarySyncPolicy {
    /**
     * Hidden forces Idle, and FirstDeviceRestore turns a raw Idle into Indeterminate, so a
     * first-device restore never reports Idle here; every other case passes rawState through.
     */
    internal fun resolveSyncState(
        status: LibraryCloudSyncStatus,
        rawState: CollectionSyncState,
    ): CollectionSyncState = when {
        status == LibraryCloudSyncStatus.Hidden -> CollectionSyncState.Idle
        status == LibraryCloudSyncStatus.FirstDeviceRestore &&
            rawState == CollectionSyncState.Idle -> CollectionSyncState.Indeterminate
        else -> rawState
    }

    /**
     * Null for Hidden or a resolved Idle. Otherwise InProgress reads "Importing library…", except
     * for OneOffChange without a user import, where isIncrementalPull picks between artwork and
     * changes wording.
     */
    internal fun statusMessage(
        status: LibraryCloudSyncStatus,
        syncState: CollectionSyncState,
        isUserImporting: Boolean,
        isIncrementalPull: Boolean = false,
    ): String? = when (status) {
        LibraryCloudSyncStatus.Hidden ->
            null
        LibraryCloudSyncStatus.FirstDeviceRestore,
        LibraryCloudSyncStatus.QuietCatchUp,
        LibraryCloudSyncStatus.OneOffChange,
        -> when (resolveSyncState(status, syncState)) {
            // Example: FirstDeviceRestore with a raw Idle resolves to Indeterminate, so it yields
            // "Updating library…" instead of null.
            CollectionSyncState.Idle -> null
            is CollectionSyncState.InProgress ->
                if (status == LibraryCloudSyncStatus.OneOffChange && !isUserImporting) {
                    if (isIncrementalPull) "Saving artwork…" else "Saving changes…"
                } else {
                    "Importing library…"
                }
            CollectionSyncState.Indeterminate -> "Updating library…"
        }
    }

    internal fun isDebugSyncActive(status: CollectionSyncDebugStatus): Boolean =
        status.phase.isActive

    /** First-device restore, quiet collection sync, platform sync or idle. */
    internal fun populationModeFor(
        snapshot: CollectionSnapshot?,
        isSyncing: Boolean,
        isUserImporting: Boolean,
    ): LibraryPopulationMode = when {
        // Checked first, so a snapshot needing the expensive first-device pull wins even during a
        // user import or a running sync.
        snapshot?.requiresExpensiveFirstDevicePull() == true ->
            LibraryPopulationMode.FirstDeviceRestore
        // Without a snapshot, only a user import reaches QuietCollectionSync, and isSyncing alone
        // separates PlatformSync from Idle; any snapshot not needing the expensive pull lands in
        // QuietCollectionSync.
        snapshot == null && !isUserImporting && isSyncing ->
            LibraryPopulationMode.PlatformSync
        snapshot == null && !isUserImporting ->
            LibraryPopulationMode.Idle
        else ->
            LibraryPopulationMode.QuietCollectionSync
    }

    /**
     * A null snapshot gives an empty set; tags normalizeSourceTag rejects are dropped, and raw
     * tags that normalize to the same value count once.
     */
    internal fun sourceTagsOf(snapshot: CollectionSnapshot?): Set<String> =
        snapshot?.sourceTags
            ?.mapNotNull { normalizeSourceTag(it) }
            ?.toSet()
            .orEmpty()

    /**
     * Only the FirstDeviceRestore branch sets restoringLabel and progressFraction, and only the
     * first two branches set spinningSourceRootIds; the Idle and PlatformSync branch leaves all
     * three to the presentation's defaults.
     */
    internal fun populationState(
        mode: LibraryPopulationMode,
        snapshot: CollectionSnapshot?,
        restoreElapsedMs: Long,
        debugPhase: CollectionSyncDebugStatus.Phase = CollectionSyncDebugStatus.Phase.IDLE,
        showDebugSync: Boolean = false,
        syncState: CollectionSyncState = CollectionSyncState.Idle,
        isUserImporting: Boolean = false,
        isIncrementalPull: Boolean = false,
    ): LibraryPopulationPresentation = when (mode) {
        LibraryPopulationMode.FirstDeviceRestore -> {
            val snapshotSaysFirstPull = snapshot?.isFirstDevicePull == true
            val restoreOnWire = snapshot?.isRestoringFromRemote == true ||
                debugPhase == CollectionSyncDebugStatus.Phase.ONE_OFF_CHANGE ||
                debugPhase == CollectionSyncDebugStatus.Phase.FIRST_DEVICE_RESTORE
            // Holds only while the snapshot marks a first pull, nothing is restoring on the wire,
            // and under ten seconds have passed. Example: restoreElapsedMs 9_999 holds the table
            // with skeleton and hidden counts, while 10_000 releases it and shows the top cards.
            val importContinuityActive = snapshotSaysFirstPull &&
                !restoreOnWire &&
                restoreElapsedMs < 10_000L
            // The footer label is asked for as if the user were importing, so InProgress always
            // reads "Importing library…" here.
            LibraryPopulationPresentation(
                mode = mode,
                holdTable = importContinuityActive,
                showRestoringLabel = importContinuityActive,
                showSkeleton = importContinuityActive,
                showTopCards = !importContinuityActive,
                sidebarEnterPolicy = LibrarySidebarEnterPolicy.AnimateNewRoots,
                suppressCounts = importContinuityActive,
                showPendingChanges = false,
                showSourceSyncSpinners = true,
                spinningSourceRootIds = sourceTagsOf(snapshot),
                showSyncResolveStatus = false,
                showFooterSyncDetails = showDebugSync,
                restoringLabel = if (importContinuityActive) {
                    "Importing library…"
                } else {
                    null
                },
                footerSyncLabel = statusMessage(
                    status = LibraryCloudSyncStatus.FirstDeviceRestore,
                    syncState = syncState,
                    isUserImporting = true,
                ),
                cloudSyncStatus = LibraryCloudSyncStatus.FirstDeviceRestore,
                progressFraction = (syncState as? CollectionSyncState.InProgress)?.fraction,
            )
        }
        LibraryPopulationMode.QuietCollectionSync -> {
            // Without a snapshot the footer uses OneOffChange wording, whose InProgress text then
            // depends on isUserImporting and isIncrementalPull.
            val quietStatus = if (snapshot != null) {
                LibraryCloudSyncStatus.QuietCatchUp
            } else {
                LibraryCloudSyncStatus.OneOffChange
            }
            LibraryPopulationPresentation(
                mode = mode,
                holdTable = false,
                showRestoringLabel = false,
                showSkeleton = false,
                showTopCards = true,
                sidebarEnterPolicy = LibrarySidebarEnterPolicy.Instant,
                suppressCounts = false,
                showPendingChanges = snapshot == null && !isUserImporting,
                showSourceSyncSpinners = snapshot != null,
                spinningSourceRootIds = sourceTagsOf(snapshot),
                showSyncResolveStatus = true,
                showFooterSyncDetails = showDebugSync,
                footerSyncLabel = statusMessage(
                    status = quietStatus,
                    syncState = syncState,
                    isUserImporting = isUserImporting,
                    isIncrementalPull = isIncrementalPull,
                ),
                cloudSyncStatus = quietStatus,
            )
        }
        // Both modes share one presentation with cloud status Hidden, no footer label and no
        // source spinners.
        LibraryPopulationMode.Idle,
        LibraryPopulationMode.PlatformSync,
        -> LibraryPopulationPresentation(
            mode = mode,
            holdTable = false,
            showRestoringLabel = false,
            showSkeleton = false,
            showTopCards = true,
            sidebarEnterPolicy = LibrarySidebarEnterPolicy.Instant,
            suppressCounts = false,
            showPendingChanges = true,
            showSourceSyncSpinners = false,
            showSyncResolveStatus = true,
            showFooterSyncDetails = showDebugSync,
            footerSyncLabel = null,
            cloudSyncStatus = LibraryCloudSyncStatus.Hidden,
        )
    }

    /**
     * Indeterminate maps to a fixed nonzero fraction and Idle to 0; an InProgress fraction passes
     * through unchanged.
     */
    internal fun progressFraction(syncState: CollectionSyncState): Float = when (syncState) {
        is CollectionSyncState.InProgress -> syncState.fraction
        CollectionSyncState.Indeterminate -> 0.28f
        CollectionSyncState.Idle -> 0f
    }

    /** True for a single-source tag; excludes the "all" tag and child rows. */
    internal fun isSourceTag(tag: String): Boolean =
        tag.startsWith("source:") && tag != "source:all" && !tag.startsWith("source-child:")

    internal fun normalizeSourceTag(raw: String): String? {
        // Returns null when parsing throws or yields no source id.
        val sourceId = runCatching {
            CollectionSourceParser.parse(raw).sourceId()
        }.getOrNull() ?: return null
        // An id naming no SourceType constant makes valueOf throw, which becomes null, and the id
        // is kept verbatim.
        val type = runCatching { SourceType.valueOf(sourceId) }.getOrNull()
        val normalizedId = when {
            type == null -> sourceId
            // Every file-source type collapses to "files", so distinct file types share one tag.
            SourceKeys.isFileSource(type.name) -> "Files".lowercase()
            else -> SourceKeys.keyFor(type)
        }
        // Example: a file-source type gives "source:files", and an unknown id "x" gives
        // "source:x".
        return "source:$normalizedId"
    }

    /**
     * With cardsOnly, fallback wins and primary is used only when fallback is null; otherwise
     * primary is returned even if null.
     */
    internal fun pickWithFallback(
        cardsOnly: Boolean,
        primary: String?,
        fallback: String?,
    ): String? = if (cardsOnly) fallback ?: primary else primary

    /**
     * Checks run in order: sidebarAll accepts anything, then a missing source filter or a
     * non-source tag rejects, then a null card set accepts every remaining source tag, then exact
     * membership. Example: "source:all" with sidebarAll false returns false.
     */
    internal fun matchesSourceFilter(
        tag: String,
        sidebarAll: Boolean,
        hasSourceFilter: Boolean,
        cardSourceTags: Set<String>?,
    ): Boolean {
        if (sidebarAll) return true
        if (!hasSourceFilter || !isSourceTag(tag)) return false
        if (cardSourceTags == null) return true
        if (tag in cardSourceTags) return true
        // A tag with a parseable source id also matches when the cards carry
        // the aggregate `source:OpenSubsonic` tag.
        if (SidebarBuilder.parseSourceId(tag) != null &&
            "source:OpenSubsonic" in cardSourceTags
        ) return true
        return false
    }
}
