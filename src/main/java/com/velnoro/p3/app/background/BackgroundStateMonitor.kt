/*
 * Merges playback, remote streaming, queue, sync, collection and download flows into one
 * BackgroundActivity state, and derives a show/hide signal from it. Each source is mapped to its
 * background form and deduplicated before being merged in combinedState. combinedState and isReady
 * start eagerly in the given scope, so their values exist from construction. A null optional
 * controller is replaced by a single-value flowOf, which keeps every combine able to emit.
 */
package com.velnoro.p3.app.background

import com.velnoro.app.PlayerViewModel
import com.velnoro.app.PlayerViewModel.PendingPlayback
import com.velnoro.app.PlayerViewModel.PlaybackState
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.collection.CollectionProgressSource
import com.velnoro.p3.domain.sync.collection.CollectionSyncStore
import com.velnoro.p3.playback.queue.PlaybackQueueController
import com.velnoro.app.ui.shell.library.LibraryStateController
import com.velnoro.mobilestreaming.playback.remote.MobileStreamingUiState
import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackController
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownloader
import com.velnoro.p3.platform.features.FeatureFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

internal class BackgroundStateMonitor(
    private val appState: PlayerViewModel,
    private val syncService: BackgroundSyncService,
    private val collectionSyncStatus: CollectionProgressSource,
    private val collectionSyncState: CollectionSyncStore,
    private val libraryState: LibraryStateController,
    private val analytics: AnalyticsTracker,
    featureFlags: FeatureFlags,
    scope: CoroutineScope,
    private val playbackQueue: PlaybackQueueController?,
    private val remotePlayback: RemotePlaybackController?,
    private val bandcampDownloads: BandcampDownloader?,
) {
    /**
     * Starts as false until both the playback state and the feature flag have emitted.
     */
    private val isReady = combine(
        appState.playbackState,
        featureFlags.playbackEnabledFlow(),
    ) { playbackState, playbackEnabled ->
        playbackState.isPlaybackVisible(videoVisible = playbackEnabled)
    }.stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Without a remote controller, one default MobileStreamingUiState stands in, because combine
     * emits nothing until every source has emitted once.
     */
    private val remoteState: Flow<MobileStreamingUiState> = remotePlayback?.state ?: flowOf(MobileStreamingUiState())

    /**
     * Pairing playback with remote state lets the next combine take five flows while still
     * carrying six values.
     */
    private val statePairs = combine(
        appState.playbackState,
        remoteState,
    ) { earlyState, afterState -> earlyState to afterState }

    /**
     * A null queue state makes both hasNext and hasPrevious fall back to false.
     */
    private val queueState = playbackQueue?.state ?: flowOf(null)

    /**
     * The playbackEnabled parameter receives isReady, not the raw feature flag, and is passed on
     * as embeddedProviderActive.
     */
    private val embeddedPlaybackState = combine(
        statePairs,
        appState.embeddedState,
        isReady,
        queueState,
        appState.pendingPlayback,
    ) { (playback: PlaybackState, remoteState: MobileStreamingUiState), embeddedState, playbackEnabled, queueState, pending: PendingPlayback? ->

        // Pending playback takes priority over the current playback state.
        val uiState =
            pending?.toBackgroundPlayback() ?: playback.toBackgroundPlayback(
                embeddedPlaybackState = embeddedState,
                embeddedProviderActive = playbackEnabled,
                mobileStreamingUiState = remoteState,
            )

        // A null uiState stays null. Otherwise only the queue navigation flags are overwritten on
        // the copy.
        uiState?.copy(
            hasNext = queueState?.hasNext() ?: false,
            hasPrevious = queueState?.hasPrevious() ?: false,
        )
    }.distinctUntilChanged()

    /**
     * distinctUntilChanged keeps repeated sync results from re-triggering combinedState.
     */
    private val syncStatusFlow = syncService.results()
        .map { it.toPlatformSyncWork() }
        .distinctUntilChanged()

    /**
     * Recomputed whenever either the debug status or the library UI state changes, since the
     * footer sync label comes from the latter.
     */
    private val collectionStatusFlow = combine(
        collectionSyncStatus.debugStatus(),
        libraryState.uiState,
    ) { status, ui ->
        status.toBackgroundWork(ui.footerSyncLabel)
    }.distinctUntilChanged()

    /**
     * With no downloader, a single null is passed to toBackgroundWork.
     */
    private val downloadStatusFlow = (bandcampDownloads?.state ?: flowOf(null))
        .map { it.toBackgroundWork() }
        .distinctUntilChanged()

    /**
     * The BackgroundActivity constructor receives the four values in this order: playback,
     * collection, sync, download.
     */
    private val combinedState = combine(
        embeddedPlaybackState,
        collectionStatusFlow,
        syncStatusFlow,
        downloadStatusFlow,
        ::BackgroundActivity,
    ).stateIn(scope, SharingStarted.Eagerly, BackgroundActivity.Empty)

    // Shows the loader only after analytics is no longer busy, or once the timeout has passed.
    private val showFlow = combinedState
        .map { it.hasItems }
        .distinctUntilChanged()
        .transformLatest { show ->
            if (!show) {
                // Hiding is emitted at once, with no wait on analytics.
                emit(false)
                return@transformLatest
            }
            // A timeout does not block showing: if analytics stays busy past
            // the timeout, the null result is ignored and true is still emitted.
            withTimeoutOrNull(timeout) {
                // If hasItems turns false during this wait, transformLatest cancels the wait and
                // false is emitted instead.
                analytics.isBusy.first { busy -> !busy }
            }
            emit(true)
        }
        .distinctUntilChanged()
}
