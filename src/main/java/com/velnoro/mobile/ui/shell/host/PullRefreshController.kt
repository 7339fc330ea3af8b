/*
 * Turns a compact pull-to-refresh gesture into one follow-up: a bottom-sheet message held in
 * Compose state, a snackbar sent through the feedback sink, or a direct sync request.
 * refreshSources gathers flags from the target and its dependencies, asks
 * resolvePullRefreshFollowUp for a plan, optionally waits a bounded time for a cloud check, then
 * dispatches on the plan's follow-up. syncSourcesById and syncFromMessage consume the current
 * message, clear it, and forward the chosen sources or scope to the LibrarySyncer.
 * BackgroundLibrarySyncer is a LibrarySyncer that turns each source or matching key into a
 * background sync request.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.sync.PullToSyncPreferences
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.shell.compact.refresh.CloudCheckResult
import com.velnoro.p3.ui.shell.compact.refresh.PullRefreshFollowUp
import com.velnoro.p3.ui.shell.compact.refresh.PullRefreshInput
import com.velnoro.p3.ui.shell.compact.refresh.PullRefreshMessageAction
import com.velnoro.p3.ui.shell.compact.refresh.PullRefreshSourceRowUiModel
import com.velnoro.p3.ui.shell.compact.refresh.PullRefreshTarget
import com.velnoro.p3.ui.shell.compact.refresh.filesRowLabel
import com.velnoro.p3.ui.shell.compact.refresh.playlistSourceDetail
import com.velnoro.p3.ui.shell.compact.refresh.resolvePullRefreshFollowUp
import com.velnoro.p3.ui.shell.compact.refresh.syncKind
import com.velnoro.p3.ui.shell.compact.refresh.followUpMessage
import com.velnoro.p3.ui.shell.compact.refresh.relativeTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Owns the compact pull-to-refresh message state and sync dispatch as plain
 * Kotlin, outside the Compose tree.
 */
@Stable
class PullRefreshController(
    private val syncDispatcher: SourceSyncDispatcher?,
    private val cloudCheck: suspend () -> Boolean,
    private val syncPreferences: PullToSyncPreferences?,
    private val librarySyncer: LibrarySyncer,
    private val feedbackSender: FeedbackSink?,
    /** Live source list. */
    val sourcesProvider: () -> List<SourceInfo> = { emptyList() },
    private val clock: () -> Instant = { Clock.System.now() },
    private val timeoutMillis: Long = 8_000L,
    /** Library size of a file source, or null when unknown. */
    private val fileSizeProvider: (Source.File) -> Long? = { null },
) {
    /** One transient bottom-sheet message (follow-up ask or source status). */
    class HostMessage(
        val uiState: PullRefreshTarget,
        val request: CompactPullRefreshTarget,
    )

    // Observable state read by the UI; non-null while a sheet is shown, and set to null by
    // clearMessage or when either sync callback consumes it.
    var message by mutableStateOf<HostMessage?>(null)
        private set

    /** Action attached to the "Add a source" and "Reconnect" snackbars. */
    private var pendingAction: (() -> Unit)? = null

    // The action is read when a snackbar is built, so it must be set before the pull; changing it
    // later does not alter a snackbar already sent.
    fun setPendingAction(action: (() -> Unit)?) {
        pendingAction = action
    }

    /** Runs once per pull: resolves the follow-up and dispatches it. */
    suspend fun refreshSources(target: CompactPullRefreshTarget, scope: CoroutineScope) {
        val trigger = target.scope
        val kind = trigger.syncKind()
        val syncLocal = target.filtered

        // A null dispatcher counts as not running, which makes the plan ineligible for the cloud
        // check.
        val cloudCheckEnabled = syncDispatcher?.isRunning() ?: false
        val syncInProgress = target.syncRunning
        // Suspends on every pull before planning; its result becomes the plan's online flag.
        val hasNetwork = cloudCheck()
        val hasFilesHere = target.canSyncHere
        // False when the scope has no sync kind or preferences are null, so the plan then cannot
        // skip asking.
        val alwaysSync = kind != null &&
            syncPreferences?.isEnabled(getSyncKind(kind)) == true
        val allDisconnected = target.sourcesDisconnected

        val plan = resolvePullRefreshFollowUp(
            PullRefreshInput(
                scope = trigger,
                filtered = syncLocal,
                cloudCheckEligible = cloudCheckEnabled,
                syncRunning = syncInProgress,
                online = hasNetwork,
                canSyncHere = hasFilesHere,
                syncWithoutAsking = alwaysSync,
                sourcesDisconnected = allDisconnected,
            ),
        )

        var cloudCheckResult: CloudCheckResult? = null
        // The check runs in the caller's scope and is bounded by timeoutMillis, 8000 by default; a
        // timeout yields null rather than an exception.
        if (plan.isCloudCheckEligible) {
            syncDispatcher?.let { dispatcher ->
                val checkJob = scope.async { dispatcher.awaitDismiss() }
                val result = withTimeoutOrNull(timeoutMillis) { checkJob.await() }
                // Maps true to Updated and false to UpToDate; null (timed out) leaves the
                // follow-up without a cloud result.
                cloudCheckResult = when (result) {
                    true -> CloudCheckResult.Updated
                    false -> CloudCheckResult.UpToDate
                    null -> null
                }
            }
        }

        when (plan.followUp) {
            // Both ask cases build the same Scope state, with the flag true only for AskPlaylist;
            // the platform kind falls back to Generic, the platform name to the target name, and
            // the last-synced line is omitted when no sync time is known.
            PullRefreshFollowUp.AskSource, PullRefreshFollowUp.AskPlaylist -> message = HostMessage(
                uiState = PullRefreshTarget.Scope(
                    plan.followUp == PullRefreshFollowUp.AskPlaylist,
                    target.name,
                    target.platformKind ?: SourceKind.Generic,
                    target.platformName ?: target.name,
                    target.lastSyncedAt?.let { "Last synced " + relativeTime(it, clock()) },
                    cloudCheckResult,
                ),
                request = target,
            )
            PullRefreshFollowUp.AskLibrary -> showSourceStatus(target, cloudCheckResult)
            // Only sources that sync here are requested; an empty result passes an empty list.
            PullRefreshFollowUp.SyncLibrary -> librarySyncer.onSourcesLoaded(target.librarySources.filter { it.syncsHere }.map { it.source })
            PullRefreshFollowUp.SyncScope -> librarySyncer.onFilterChanged(target.itemId)
            PullRefreshFollowUp.Offline,
            PullRefreshFollowUp.AlreadySyncing,
            PullRefreshFollowUp.NothingToSync,
            PullRefreshFollowUp.CloudResult,
            PullRefreshFollowUp.FilteredCloudResult,
            PullRefreshFollowUp.SourcesDisconnected,
            -> {
                // followUpMessage can return null, in which case nothing is shown for this pull.
                val followUp = followUpMessage(plan.followUp, cloudCheckResult)
                if (followUp != null) {
                    when (followUp.action) {
                        // This action reopens the library source-status sheet without a cloud
                        // result.
                        PullRefreshMessageAction.SyncSources -> sendFeedback(followUp.text, "Sync sources") { showSourceStatus(target, null) }
                        // If pendingAction is null, sendFeedback also drops the label, so the
                        // snackbar becomes plain text.
                        PullRefreshMessageAction.AddSource -> sendFeedback(followUp.text, "Add a source", pendingAction)
                        PullRefreshMessageAction.Reconnect -> sendFeedback(followUp.text, "Reconnect", pendingAction)
                        null -> sendFeedback(followUp.text, null, null)
                    }
                }
            }
        }
    }

    /**
     * Syncs the checked library sources from the manual sheet. [syncAll] also turns
     * on always-sync for the sources kind.
     */
    fun syncSourcesById(checkedIds: List<String>, syncAll: Boolean) {
        // Does nothing without a message; the message is cleared before syncing, so the sheet
        // closes even when no checked source qualifies.
        val current = message ?: return
        message = null
        if (syncAll) {
            // Enables the SOURCES kind whatever the stored request's scope was.
            syncPreferences?.setEnabled(PullToSyncPreferences.Kind.SOURCES, true)
        }
        // Ids are compared as the string form of each source id; sources that do not sync here are
        // skipped even if checked, and an empty selection sends no request.
        val checked = current.request.librarySources
            .filter { it.syncsHere && checkedIds.contains(it.source.id.toString()) }
            .map { it.source }
        if (checked.isNotEmpty()) librarySyncer.onSourcesLoaded(checked)
    }

    fun syncFromMessage(always: Boolean) {
        val current = message ?: return
        message = null
        // Always-sync is stored only when the scope has a kind, but the scope sync below runs
        // either way.
        val kind = current.request.scope.syncKind()
        if (always && kind != null) {
            syncPreferences?.setEnabled(getSyncKind(kind), true)
        }
        librarySyncer.onFilterChanged(current.request.itemId)
    }

    fun clearMessage() {
        message = null
    }

    /** Source-status sheet for the library. */
    private fun showSourceStatus(target: CompactPullRefreshTarget, cloudCheckResult: CloudCheckResult?) {
        // Read once so every row's relative time uses the same moment.
        val clockNow = clock()
        val sources = target.librarySources.map { ls ->
            PullRefreshSourceRowUiModel(
                id = ls.source.id.toString(),
                name = ls.name,
                sourceKind = ls.kind,
                // File sources show their library size when known; otherwise the
                // sync status line.
                detail = when (val file = ls.source as? Source.File) {
                    // Non-file sources use the sync status line; a file source whose size provider
                    // returns null falls back to the same line.
                    null -> playlistSourceDetail(ls.syncsHere, ls.playlistCount, ls.lastSyncedAt, clockNow)
                    else -> fileSizeProvider(file)?.let { filesRowLabel(it) }
                        ?: playlistSourceDetail(ls.syncsHere, ls.playlistCount, ls.lastSyncedAt, clockNow)
                },
                syncsHere = ls.syncsHere,
            )
        }
        // Replaces any message already shown.
        message = HostMessage(
            uiState = PullRefreshTarget.Library(sources, cloudCheckResult),
            request = target,
        )
    }

    /**
     * A pull-refresh snackbar message. An optional [actionLabel]/[action] adds a tap
     * handler that dismisses the message before running the action; the message is
     * otherwise prose.
     */
    private fun sendFeedback(text: String, actionLabel: String?, action: (() -> Unit)?) {
        // Without a sink the message is silently dropped.
        val sink = feedbackSender ?: return
        // Every pull-refresh snackbar shares this tag, and the tap handler dismisses by it, so it
        // clears whichever of them is showing.
        val tag = "compact-pull-refresh"
        sink.send(
            FeedbackMessage(
                tag = tag,
                text = text,
                dismiss = action?.let { { sink.dismiss(tag); it() } },
                announce = true,
                actionLabel = if (action != null) actionLabel else null,
                intent = FeedbackIntent.Info,
            ),
        )
    }
}

/**
 * The program's [LibrarySyncer]: a pull's syncs go to the background sync, each source once; a scope's key
 * ("source:…") syncs the source it names.
 */
class BackgroundLibrarySyncer(
    private val syncService: com.velnoro.p3.domain.sync.BackgroundSyncService,
) : LibrarySyncer {
    /**
     * One request per source in list order; an empty list requests nothing.
     */
    override fun onSourcesLoaded(sources: List<Source>) {
        sources.forEach(syncService::requestSync)
    }

    override fun onFilterChanged(selectionKey: String) {
        // Scans the keys in the service's current source-info snapshot and requests a sync for
        // each whose sourceKey equals the selection key; no match means no request.
        syncService.sourceInfos.value.keys.filter { sourceKey(it) == selectionKey }.forEach(syncService::requestSync)
    }
}
