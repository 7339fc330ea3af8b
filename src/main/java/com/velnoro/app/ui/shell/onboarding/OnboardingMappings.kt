/*
 * Maps sync, source and restore results onto the onboarding preview's statuses and error kinds,
 * and builds updated copies of its per-source maps and UI state. The sync resolver calls
 * toSourceId, so how a source type is grouped there also decides whether a progress status shows a
 * track count.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.platform.restore.RestoreFailure
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.app.ui.screens.sources.FileSourceType

/**
 * The checks run in priority order, so any finished or cancelled state wins over a pause or
 * failure elsewhere in the list. For an empty list, or a mix no rule covers, the caller's current
 * status is kept, defaulting to Importing.
 */
fun List<SyncState>.resolveSyncStatus(
    current: PreviewSourceStatus?,
): PreviewSourceStatus {
    val syncStatusStates = this
    if (syncStatusStates.isEmpty()) {
        return current ?: PreviewSourceStatus.Importing
    }

    // Only the first Completed state with a positive file count gives progress. For example, done
    // 3 with totalFiles 10 from a USB source yields 3 of 10 with the track count shown. A count of
    // 0 or null falls back to plain Importing.
    if (syncStatusStates.any { it is SyncState.Completed || it is SyncState.CancelledState }) {
        return syncStatusStates
            .filterIsInstance<SyncState.Completed>()
            .mapNotNull { state ->
                val totalFiles = state.totalFiles?.toInt()?.takeIf { it > 0 } ?: return@mapNotNull null
                PreviewSourceStatus.ImportingWithProgress(
                    current = state.done,
                    total = totalFiles,
                    showTrackCount = state.source.toSourceId() == SourceId.Files,
                )
            }
            .firstOrNull() ?: PreviewSourceStatus.Importing
    }

    // This is reached only when nothing has completed or been cancelled, so one paused or failed
    // state marks the whole list Failed.
    if (syncStatusStates.any { it is SyncState.PausedState || it is SyncState.FailedState }) {
        return PreviewSourceStatus.Failed
    }

    // Idle or queued states alongside CompletedState still count as Synced.
    if (syncStatusStates.all { it is SyncState.CompletedState || it is SyncState.IdleState || it is SyncState.QueuedState }) {
        return PreviewSourceStatus.Synced
    }

    return current ?: PreviewSourceStatus.Importing
}

fun SourceSyncState.toSyncStatus(): PreviewSourceStatus {
    return when (this) {
        is SourceSyncState.Started -> PreviewSourceStatus.Importing
        SourceSyncState.Cancelled -> PreviewSourceStatus.Pending
        SourceSyncState.Failed -> PreviewSourceStatus.Failed
    }
}

/**
 * Returns null when the type is neither a storage type nor matched by any SourceId entry's type.
 */
fun Source.toSourceId(): SourceId? {
    return when (this.type) {
        // All local and removable storage types share Files.
        SourceType.LocalFolder -> SourceId.Files
        SourceType.CD -> SourceId.Files
        SourceType.USB -> SourceId.Files
        SourceType.ExternalHarddrive -> SourceId.Files
        else -> SourceId.entries.firstOrNull { it.type == type }
    }
}

object OnboardingMappings {
fun restoreFailureKind(failure: RestoreFailure): RestoreErrorKind {
    return when (failure) {
        RestoreFailure.WrongFileType -> RestoreErrorKind.WrongFileType
        RestoreFailure.InvalidBackup -> RestoreErrorKind.InvalidBackup
        // A missing file, denied permission and a read error all show the same can't-be-read kind.
        RestoreFailure.FileNotFound,
        RestoreFailure.PermissionDenied,
        RestoreFailure.ReadError,
        -> RestoreErrorKind.FileCannotBeRead
        RestoreFailure.IncompatibleVersion -> RestoreErrorKind.IncompatibleBackup
        RestoreFailure.DatabaseRestoreFailed,
        RestoreFailure.SettingsRestoreFailed,
        RestoreFailure.CopyFailed,
        RestoreFailure.ExtractionFailed,
        RestoreFailure.Unexpected,
        -> RestoreErrorKind.RestoreFailed
    }
}

fun updateSourceState(
    sourceStates: Map<SourceId, OnboardingSourceSetup>,
    sourceId: SourceId,
    transform: (OnboardingSourceSetup) -> OnboardingSourceSetup,
): Map<SourceId, OnboardingSourceSetup> {
    // An id with no entry yet starts from a default setup, so transform always gets a value. The
    // result is a new map with that one entry replaced.
    val current = sourceStates[sourceId] ?: OnboardingSourceSetup()
    return sourceStates + (sourceId to transform(current))
}

fun describeItem(item: ImageItem): String {
    return when (item) {
        is ImageItem.RemoteUrlItem -> "url:${item.url}"
        is ImageItem.FileImageItem -> "file:${item.uri}"
    }
}

fun toFileSourceType(value: String): FileSourceType {
    // Matching ignores case, and any unrecognised text falls back to LocalFolder.
    return when (value.lowercase()) {
        "external hard drive", "external harddrive" -> FileSourceType.ExternalHarddrive
        "cd" -> FileSourceType.CD
        "usb" -> FileSourceType.USB
        else -> FileSourceType.LocalFolder
    }
}

    /** The source has connected: it counts as synced, and its permission is no longer off. */
    fun markSourceConnected(state: PreviewOnboardingUiState, id: SourceId): PreviewOnboardingUiState =
        state.copy(sourceStatuses = state.sourceStatuses + (id to PreviewSourceStatus.Synced), permissionOffSources = state.permissionOffSources - id)

    /** The source's connect failed; [message] tells why. */
    fun markSourceFailed(state: PreviewOnboardingUiState, id: SourceId, message: String?): PreviewOnboardingUiState =
        state.copy(sourceStatuses = state.sourceStatuses + (id to PreviewSourceStatus.Failed))
}
