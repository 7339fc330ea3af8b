package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.platform.restore.RestoreFailure
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.app.ui.screens.sources.FileSourceType

fun resolveSyncStatus(
    syncStatusStates: List<SyncState>,
    current: PreviewSourceStatus?,
): PreviewSourceStatus {
    // With no sync states yet, keep the current status, or start as Importing.
    if (syncStatusStates.isEmpty()) {
        return current ?: PreviewSourceStatus.Importing
    }

    // A completed or cancelled state wins over failures; only a Completed state with a positive
    // file count yields progress, e.g. 12 files gives ImportingWithProgress, 0 or null falls back
    // to Importing.
    if (syncStatusStates.any { it is SyncState.Completed || it is SyncState.CancelledState }) {
        return syncStatusStates
            .filterIsInstance<SyncState.Completed>()
            .mapNotNull { state ->
                val totalFiles = state.totalFiles?.toInt()?.takeIf { it > 0 } ?: return@mapNotNull null
                PreviewSourceStatus.ImportingWithProgress(
                    sourceName = state.sourceName,
                    totalFiles = totalFiles,
                    showDetailedProgress = state.source.toSourceId() == SourceId.Files,
                )
            }
            .firstOrNull() ?: PreviewSourceStatus.Importing
    }

    if (syncStatusStates.any { it is SyncState.PausedState || it is SyncState.FailedState }) {
        return PreviewSourceStatus.Failed
    }

    // Synced needs every state to be finished, idle or queued; any other mix keeps the current
    // status.
    if (syncStatusStates.all { it is SyncState.CompletedState || it is SyncState.IdleState || it is SyncState.QueuedState }) {
        return PreviewSourceStatus.Synced
    }

    return current ?: PreviewSourceStatus.Importing
}

fun SourceSyncState.toSyncStatus(): PreviewSourceStatus {
    return when (this) {
        is SourceSyncState.SyncStarted -> PreviewSourceStatus.Importing
        SourceSyncState.SyncCancelled -> PreviewSourceStatus.Pending
        SourceSyncState.SyncFailed -> PreviewSourceStatus.Failed
    }
}

fun Source.toSourceId(): SourceId? {
    return when (this.type) {
        SourceType.GoogleDrive -> SourceId.GoogleDrive
        SourceType.OneDrive -> SourceId.OneDrive
        SourceType.Dropbox -> SourceId.Dropbox
        SourceType.Apple -> SourceId.Apple
        SourceType.Mega -> SourceId.Mega
        SourceType.OtherCloudStorage -> SourceId.OtherCloudStorage
        SourceType.GenericLink -> SourceId.GenericLink
        SourceType.Plex -> SourceId.Plex
        SourceType.Device -> SourceId.Device
        SourceType.OpenSubsonic -> SourceId.OpenSubsonic
        SourceType.Jellyfin -> SourceId.Jellyfin
        // Emby shares the Jellyfin id, and all local and removable storage types share Files.
        SourceType.Emby -> SourceId.Jellyfin
        SourceType.LocalFolder -> SourceId.Files
        SourceType.Cd -> SourceId.Files
        SourceType.Usb -> SourceId.Files
        SourceType.ExternalHarddrive -> SourceId.Files
        SourceType.NetworkDrive -> SourceId.Files
        else -> null
    }
}

fun RestoreFailure.restoreFailureKind(): RestoreErrorKind {
    return when (this) {
        RestoreFailure.WrongFileType -> RestoreErrorKind.WrongFileType
        RestoreFailure.InvalidBackup -> RestoreErrorKind.InvalidBackup
        // Missing, forbidden and unreadable files all show the same "cannot be read" error.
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

fun withSourceState(
    sourceStates: Map<SourceId, OnboardingUiState>,
    sourceId: SourceId,
    transform: (OnboardingUiState) -> OnboardingUiState,
): Map<SourceId, OnboardingUiState> {
    // A source with no entry starts from a default state before the transform runs.
    val current = sourceStates[sourceId] ?: OnboardingUiState()
    // Returns a new map; the input map is left as it was.
    return sourceStates + (sourceId to transform(current))
}

fun ImageItem.describeItem(): String {
    return when (this) {
        is ImageItem.RemoteUrlItem -> "url:$url"
        is ImageItem.FileImageItem -> "file:$uri"
    }
}

fun parseFileSourceType(value: String): FileSourceType {
    // Matching ignores case; any unrecognised name, including an empty one, falls back to
    // LocalFolder.
    return when (value.lowercase()) {
        "external hard drive", "external harddrive" -> FileSourceType.ExternalHarddrive
        "cd" -> FileSourceType.CD
        "usb" -> FileSourceType.USB
        else -> FileSourceType.LocalFolder
    }
}
