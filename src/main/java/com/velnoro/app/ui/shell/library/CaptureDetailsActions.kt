package com.velnoro.app.ui.shell.library

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.playback.ui.screens.tracks.table.SourcePlayback
import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel

/**
 * Action callbacks and retry state for the capture details view. Every callback defaults to a
 * no-op and [playbackOf] defaults to [SourcePlayback.Idle].
 */
internal data class CaptureDetailsActions(
    val onOpenOrigin: () -> Unit = {},
    val onLogIn: () -> Unit = {},
    val onSave: (PendingCaptureListItemUiModel, CapturePlatformSearchCandidate) -> Unit = { _, _ -> },
    val onPlay: (PendingCaptureListItemUiModel, CapturePlatformSearchCandidate) -> Unit = { _, _ -> },
    val onOpen: (CapturePlatformSearchCandidate) -> Unit = {},
    val playbackOf: (CapturePlatformSearchCandidate) -> SourcePlayback = { SourcePlayback.Idle },
    val onTryAgain: () -> Unit = {},
    val tryingAgain: Boolean = false,
    val onCopy: (String) -> Unit = {},
    val onDelete: () -> Unit = {},
)
