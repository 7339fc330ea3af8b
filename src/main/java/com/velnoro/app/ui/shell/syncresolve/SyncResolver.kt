package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.domain.merge.DuplicateMerger
import com.velnoro.p3.logging.AppLogger
import com.velnoro.tangle.platform.PlatformUpgrader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Merges exact-duplicate names once at startup and again after every sync or restore, and
 * reports whether a restore or a merge is in progress.
 *
 * The restoring collector and the merge loop run on [scope]; the copy id upgrade and the merge
 * itself run on [dispatcher].
 */
class SyncResolver(
    private val merger: DuplicateMerger,
    private val readModeFlow: Flow<ReadMode>,
    private val restoringFlow: Flow<Boolean>,
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val resolver: PlatformUpgrader?,
) {
    private var startupJob: Job? = null

    /**
     * Set when a restore starts; cleared once the restore has finished and the merge after it
     * begins.
     */
    private val mergingFlag = MutableStateFlow(false)

    /** Set while the copy id upgrade and the exact-duplicate merge run. */
    private val upgradingFlag = MutableStateFlow(false)

    /** True while a restore is running, a merge is pending after one, or a merge is running. */
    val busy: StateFlow<Boolean> = combine(
        restoringFlow,
        mergingFlag,
        upgradingFlag,
    ) { restoring, merging, upgrading ->
        restoring || merging || upgrading
    }.stateIn(scope, SharingStarted.Eagerly, false)

    /** Starts the merge loop. Calling it again does nothing. */
    fun startObserving() {
        if (startupJob != null) return

        startupJob = scope.launch {
            // Child of startupJob, so it is cancelled with it. It runs alongside the waits below
            // and records restores that start during the grace delay or a merge.
            launch {
                restoringFlow.collect { restoring ->
                    if (restoring) mergingFlag.value = true
                }
            }

            // Startup merge: wait until the database is current, give the first sync time to
            // run, and let any restore finish first.
            readModeFlow.first { it == ReadMode.Current }
            // 20 s.
            delay(MERGE_GRACE_MILLIS)

            // If a restore started during the delay, mergingFlag is already set, so the loop runs
            // a second merge straight after this one.
            restoringFlow.first { it.not() }
            mergeExactDuplicates("at startup")

            // Merge again once each restore that starts during the session has finished.
            while (true) {
                // Suspends until a restore has been seen since the last merge.
                mergingFlag.first { it }
                restoringFlow.first { it.not() }
                // Clearing the flag before the merge lets a restore that starts during the merge
                // set it again, so the loop merges once more afterwards. busy stays true because
                // upgradingFlag is set right after with no suspension in between.
                mergingFlag.value = false
                mergeExactDuplicates("after a sync or restore")
            }
        }
    }

    /**
     * Runs the copy id upgrade and then the exact-duplicate merge on [dispatcher]. Failures
     * other than cancellation are logged.
     */
    private suspend fun mergeExactDuplicates(context: String) {
        upgradingFlag.value = true
        try {
            withContext(dispatcher) {
                // The upgrade runs before the merge.
                upgradeCopyIds(context)
                merger.mergeExact()
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancelling scope or startupJob ends the loop. Otherwise the
            // Throwable catch below would swallow cancellation and the loop would continue.
            throw cancelled
        } catch (e: Throwable) {
            AppLogger.instance().error(LOG_TAG, e) { "Merging exact duplicates $context failed" }
        } finally {
            upgradingFlag.value = false
        }
    }

    /**
     * Runs the copy id upgrade if an upgrader was given. Failures other than cancellation are
     * logged.
     */
    private suspend fun upgradeCopyIds(context: String) {
        // With no upgrader, only the merge runs.
        val upgrader = resolver ?: return
        try {
            upgrader.upgradeCopyIds()
        } catch (cancelled: CancellationException) {
            // Rethrown for the same reason as in mergeExactDuplicates, so cancellation is not
            // logged as a failure.
            throw cancelled
        } catch (e: Throwable) {
            // Other failures are logged here and not rethrown, so merger.mergeExact still runs
            // after a failed upgrade.
            AppLogger.instance().error(LOG_TAG, e) { "Upgrading Bandcamp copy ids $context failed" }
        }
    }

    private companion object {
        /** How long the startup merge waits after the database becomes current. */
        const val MERGE_GRACE_MILLIS = 20_000L

        const val LOG_TAG = "ExactDuplicateStartupMerge"
    }
}
