/*
 * Computes whether the device may sleep by combining playback state, sync states, an active flag
 * and time since the last reported activity into one boolean state flow. A polling tick re-runs
 * the check so elapsed time is noticed, and both flows run eagerly for the scope's lifetime.
 */
package com.velnoro.app.settings

import com.velnoro.p3.app.power.SleepPolicy
import com.velnoro.p3.domain.playback.PlaybackController
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.sync.SyncState
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*

class SyncIdleMonitor(
    private val playback: PlaybackController,
    private val syncService: BackgroundSyncService,
    scope: CoroutineScope,
    private val minInterval: Duration = DEFAULT_MIN_INTERVAL,
    private val pollDelay: Duration = 1.seconds,
    private val nowProvider: () -> Instant = { now() },
) : SleepPolicy {
    private val lastActivity = MutableStateFlow(nowProvider())
    private val active = MutableStateFlow(true)

    // The incrementing counter makes each emission distinct, so the state flow never drops one and
    // combine re-checks idle time every pollDelay.
    private val ticks =
        flow {
                var counter = 0L
                while (true) {
                    emit(counter++)
                    delay(pollDelay)
                }
            }.stateIn(scope, SharingStarted.Eagerly, 0L)

    // With minInterval 45s and activity at t=0, the tick at 44s yields false and at 45s true; only
    // such changes are passed on.
    private val sleepAllowedFlow =
        combine(
                lastActivity,
                ticks,
                playback.state,
                syncService.states,
                active,
            ) { last, _, playbackState, syncStates, isActive ->
                if (playbackState.isPlaying) {
                    return@combine false
                }
                // Like playback, a Completed entry blocks sleep before the active flag is read, so
                // setActive(false) cannot override it.
                if (syncStates.values.any { it is SyncState.Completed }) {
                    return@combine false
                }
                if (!isActive) {
                    return@combine true
                }
                // Allowed once the last activity is at least minInterval old.
                nowProvider() - last >= minInterval
            }.distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, false)

    override val sleepAllowed: StateFlow<Boolean> = sleepAllowedFlow

    // Restarts the idle interval.
    fun markActivity() {
        lastActivity.value = nowProvider()
    }

    fun setActive(isActive: Boolean) {
        active.value = isActive
    }

    companion object {
        private val DEFAULT_MIN_INTERVAL = 45.seconds

        private fun now(): Instant = Clock.System.now()
    }
}
