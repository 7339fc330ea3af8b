/*
 * Exposes live sync settings to the UI as state flows and turns user actions into sync requests.
 * uiState combines the repository's enabled flag, source types, pending entries and recent
 * activity with two local flows: the in-flight request marker and the last status message. It is
 * shared in the given scope while subscribed. Manual syncs go through launchSyncIfIdle, which sets
 * the marker, runs the sync in the scope, stores its message and clears the marker, so at most one
 * manual sync runs at a time. observeSourceState maps one source type to its availability and
 * on/off state.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.data.sync.RoamingPreferenceCatalog
import com.velnoro.p3.domain.core.SourceInfoRepository
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.live.LiveSyncAvailability
import com.velnoro.p3.domain.sync.live.LiveSyncConfig
import com.velnoro.p3.domain.sync.live.LiveSyncFeed
import com.velnoro.p3.domain.sync.live.LiveSyncItem
import com.velnoro.p3.domain.sync.live.LiveSyncMappers
import com.velnoro.p3.domain.sync.live.LiveSyncRepository
import com.velnoro.p3.domain.sync.live.SyncOutcome
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Settings model for live sync: source types, pending entries, the activity feed and manual sync requests.
 */
class SyncSettingsModel(
    private val liveSyncSource: LiveSyncRepository,
    private val liveSyncFeed: LiveSyncFeed,
    private val liveSyncScheduler: LiveSyncConfig,
    private val backgroundSync: BackgroundSyncService,
    private val tagRepository: TagRepository,
    private val sourceInfoRepository: SourceInfoRepository,
    private val clock: Clock,
    private val scope: CoroutineScope,
) {
    /**
     * Holds the value of the running manual sync and is null when none runs. The value is a
     * timestamp in seconds, or SyncIdle for minute-based requests. launchSyncIfIdle checks it as
     * its only gate.
     */
    private val syncRequestTime = MutableStateFlow<Long?>(null)
    /**
     * Last outcome message shown to the user; null shows none.
     */
    private val syncStatus = MutableStateFlow<String?>(null)

    /**
     * Sharing stops 5 seconds after the last subscriber leaves, and the state then restarts from
     * the empty initial value. The inputs are recombined whenever any of them emits.
     */
    val uiState: StateFlow<LiveSyncSettingsUiState> =
        combine(
            liveSyncSource.observeIsSyncEnabled(),
            liveSyncSource.observeSourceTypes(),
            liveSyncSource.observePendingSyncEntries(),
            liveSyncSource
                .observeIsSyncEnabled()
                .transformLatest { enabled ->
                    emitAll(
                        if (enabled) {
                            // transformLatest drops the feed subscription as soon as the enabled
                            // flag changes. While sync is off, it emits an empty list instead.
                            liveSyncFeed.observeFeedItems(SyncActivityFeedLimit)
                        } else {
                            flowOf(emptyList<LiveSyncItem>())
                        },
                    )
                },
            combine(syncRequestTime, syncStatus) { requestTime, status ->
                requestTime to status
            },
        ) { enabled, sourceTypes, pendingSyncEntries, syncActivityItems, syncRequest ->
            val (scanningEntryId, message) = syncRequest
            // When sync is off, every other input is ignored and the default state is returned.
            if (!enabled) {
                LiveSyncSettingsUiState()
            } else {
                // Read once per emission, so all activity items are aged against the same instant.
                val nowMillis = clock.now().toEpochMilliseconds()
                // Ordered by sortOrder before the ids are taken, so the UI order follows that
                // field rather than the repository's order.
                val enabledSourceTypes =
                    sourceTypes
                        .sortedWith(compareBy { it.sortOrder })
                        .map { it.id }

                // busyEntryId carries the in-flight request value, so it is non-null exactly while
                // a manual sync runs.
                LiveSyncSettingsUiState(
                    visible = enabled,
                    livePlatforms = enabledSourceTypes,
                    heldLists =
                        pendingSyncEntries.values.map { pendingEntry ->
                            pendingEntry.toSyncRow()
                        },
                    history =
                        syncActivityItems.map { item ->
                            item.toActivityItem(nowMillis)
                        },
                    busyEntryId = scanningEntryId,
                    message = message,
                )
            }
        }
            .stateIn(
                scope = scope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = LiveSyncSettingsUiState(),
            )

    fun observeSourceState(type: SourceType): Flow<LiveSyncPlatformUi?> =
        combine(
            liveSyncSource.observeIsSyncEnabled(),
            liveSyncSource.observeEnabledSourceTypes(),
            liveSyncSource.observeSyncedSourceTypes(),
        ) { enabled, enabledSources, syncedSources ->
            if (!enabled) {
                return@combine null
            }
            val sourceConfig = LiveSyncMappers.SourceConfigById.sourceConfig(type)
            // True when every roaming capability of the source has a catalog entry. A source with
            // no capabilities also counts as true.
            val hasRoamingPreferences =
                sourceConfig.roamingCapabilities.all { capability ->
                    RoamingPreferenceCatalog.all.any { it.id == capability }
                }
            val availability = sourceConfig.availability(hasRoamingPreferences)
            // Unknown availability yields null, the same result as sync being off.
            if (availability == LiveSyncAvailability.SyncAvailabilityUnknown) {
                return@combine null
            }
            // An unavailable source is not offered and shows as off, whatever the stored enabled
            // set says.
            if (availability is LiveSyncAvailability.Unavailable) {
                return@combine LiveSyncPlatformUi(
                    availability = availability,
                    offered = false,
                    live = false,
                )
            }
            LiveSyncPlatformUi(
                availability = availability,
                offered = true,
                live = type in enabledSources,
            )
        }

    fun setSourceEnabled(
        type: SourceType,
        enabled: Boolean,
    ) {
        liveSyncSource.setSourceTypeEnabled(type, enabled)
    }

    /**
     * Dropped when another manual sync is still running. The timestamp doubles as the in-flight
     * marker.
     */
    fun syncSinceTimestamp(timestampSeconds: Long) {
        launchSyncIfIdle(timestampSeconds) {
            liveSyncScheduler.syncSinceTimestamp(timestampSeconds)
        }
    }

    fun syncLastMinutes(minutes: Int) {
        launchSyncIfIdle(SyncIdle) {
            // Example: minutes = 15 at now = 1,000,000,000 ms gives 999,100,000. The Long literal
            // keeps the multiplication from overflowing Int.
            val sinceMillis = clock.now().toEpochMilliseconds() - (minutes * 60_000L)
            liveSyncScheduler.syncSinceMillis(sinceMillis)
        }
    }

    /**
     * Does nothing when either lookup returns null. It runs outside the single-request gate.
     */
    fun tagSourceFromOutcome(outcome: SourceTagOutcome) {
        scope.launch {
            val source = sourceInfoRepository.get(outcome.type)?.source ?: return@launch
            val tag = tagRepository.getTag(outcome.tag, source) ?: return@launch
            backgroundSync.syncTag(tag)
        }
    }

    /**
     * A running sync still sets a new message when it finishes.
     */
    fun clearStatus() {
        syncStatus.value = null
    }

    private fun launchSyncIfIdle(
        requestTime: Long,
        sync: suspend () -> SyncOutcome,
    ) {
        // A second request made while one runs is dropped, not queued.
        if (syncRequestTime.value != null) {
            return
        }
        syncRequestTime.value = requestTime
        // Clears the previous message so an old result is not shown during the new sync.
        syncStatus.value = null
        scope.launch {
            try {
                // The sync runs inside update, so it is repeated if the status changed concurrently.
                syncStatus.update {
                    when (val result = sync()) {
                        // An idle outcome leaves no message.
                        SyncOutcome.SyncOutcomeIdle -> null

                        is SyncOutcome.SyncOutcomeSucceeded -> result.message

                        is SyncOutcome.SyncOutcomeFailed -> result.message
                    }
                }
            } finally {
                // Reopens the gate even if the sync throws or the coroutine is cancelled.
                syncRequestTime.value = null
            }
        }
    }

    private companion object {
        /**
         * Marker for requests without a timestamp. Any non-null value closes the gate.
         */
        const val SyncIdle = -1L
        /**
         * Maximum number of feed items requested for the activity history.
         */
        const val SyncActivityFeedLimit = 50
    }
}

/** A list of a kind of source to sync, by the list's id at the source. */
data class SourceTagOutcome(val type: SourceType, val tag: String)
