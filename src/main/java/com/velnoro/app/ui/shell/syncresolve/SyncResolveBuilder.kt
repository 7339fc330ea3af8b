/*
 * Turns per-source info and live sync states into rows for a sync status table. buildItems filters
 * and sorts the sources, picks one SyncState for each, and maps it through buildItem, or through
 * elsewhereItem for unsupported sources, into a SyncSourceTableRow. combineFileItems then folds
 * two or more File sources into one "Files" row, whose status groupItem and summarizeSyncProgress
 * derive from the children by a fixed priority. activeSources reads a built row back into the
 * sources its current action applies to, and the remaining helpers format counts, plurals and
 * relative times.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.DeviceProfile
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceDeviceSupport
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.domain.core.hasFileFormat
import com.velnoro.p3.domain.core.isSupportedFile
import com.velnoro.p3.domain.core.supportFor
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.domain.sources.folders.SourceFolderResolver
import com.velnoro.p3.domain.sync.SourceFilter
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.platform.sync.SyncState.CancelledState
import com.velnoro.p3.platform.sync.SyncState.Completed
import com.velnoro.p3.platform.sync.SyncState.CompletedState
import com.velnoro.p3.platform.sync.SyncState.FailedState
import com.velnoro.p3.platform.sync.SyncState.IdleState
import com.velnoro.p3.platform.sync.SyncState.PausedState
import com.velnoro.p3.platform.sync.SyncState.QueuedState
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.screens.mergedialog.isExcludedSource
import com.velnoro.app.ui.shell.library.kind
import com.velnoro.app.ui.shell.settings.destinationForKind
import kotlin.time.Instant

/**
 * Sources are sorted by lowercase label and then by id, so the order is deterministic even when
 * labels tie; for example, every File source has the label "Files" and is ordered by id.
 */
fun buildItems(
    sourceInfoById: Map<Source, SourceInfo>,
    syncStates: Map<Source, SyncState>,
    connectingSources: Set<Source>,
    nowInstant: Instant,
    deviceProfile: DeviceProfile,
    playlistFolderResolutionSupported: Boolean,
    restoringChanges: Boolean,
    reauthRequirements: Map<String, Boolean>?,
    targetFilter: SourceFilter,
): List<SyncSourceTableRow> {
    // Disabled sources, excluded sources and sources that are neither File nor folder-backed are
    // dropped before support is checked.
    return sourceInfoById.values.asSequence()
        .filter { it.status != SourceStatus.Disabled }
        .filterNot { isExcludedSource(it.source) }
        .filter { it.source is Source.File || SourceFolderResolver.isFolderBacked(it.source) }
        .mapNotNull { info ->
            when {
                // A supported source is paired with true. An unsupported one is kept, paired with
                // false, only when no restore is running, it has pending changes and its folder
                // resolver reports it as pending-syncable. Any other source is dropped.
                isSupported(info.source, deviceProfile, playlistFolderResolutionSupported) -> {
                    info to true
                }
                !restoringChanges &&
                    info.pendingChanges > 0 &&
                    SourceFolderResolver.isPendingSyncable(info.source) -> {
                    info to false
                }
                else -> null
            }
        }
        .sortedWith(
            compareBy<Pair<SourceInfo, Boolean>> { it.first.label().lowercase() }
                .thenBy { it.first.source.id },
        )
        .map { (info, supported) ->
            if (!supported) {
                // Unsupported sources get a "sync elsewhere" row and a null syncState, so the
                // FailedState and Completed casts in the grouping code skip them.
                return@map SyncResolveSource(info, elsewhereItem(info, playlistFolderResolutionSupported), null)
            }
            // Trace of the state choice: a targeted source whose stored state is IdleState fails
            // the second takeIf and becomes startingSyncAction. A non-targeted source whose stored
            // state is Completed fails the first takeIf and falls back to pendingAction. A source
            // with no stored state takes the same fallback.
            val targeted = targetFilter.matches(info.source.id)
            // Active sync states only show for the targeted source; a targeted
            // source without one shows as starting.
            val baseStateWithTarget = syncStates.entries
                .firstOrNull { it.key.id == info.source.id }
                ?.value
                ?.takeIf { state ->
                    !(state.isActiveSync() && !targeted)
                }
                ?.takeIf { state ->
                    !(targeted && !state.isActiveSync())
                }
                ?: if (targeted) startingSyncAction(info) else pendingAction(info)
            // An idle, queued or finished source whose provider needs
            // re-authentication shows as disconnected.
            val needsReauthState = baseStateWithTarget.takeIf {
                // Only an explicit false in reauthRequirements triggers the swap. A null map or a
                // missing provider key keeps the state, and File sources are never swapped.
                info.source !is Source.File &&
                    reauthRequirements?.get(SourceKeys.keyFor(info.source.type)) == false &&
                    it.isFinishedSync()
            }?.let {
                // buildItem maps this state to an "Account disconnected" row with the
                // AccountDisconnected action.
                PausedState.DisconnectedState(
                    source = info.source,
                    title = "Re-authentication required",
                    message = "Please reconnect your ${info.source.displayName} account",
                )
            }
            val state = needsReauthState ?: baseStateWithTarget
            // playlistFoldersMerged is true when the source id appears in connectingSources. It
            // only changes the syncing label to "Syncing combined lists…".
            val item = buildItem(
                info = info,
                state = state,
                playlistFoldersMerged = connectingSources.any { it.id == info.source.id },
                nowInstant = nowInstant,
                restoringChanges = restoringChanges,
            )
            SyncResolveSource(info, item, state)
        }
        .toList()
        .combineFileItems(nowInstant)
}

/**
 * A plain row returns its own connected source. A group row returns the children that match the
 * group's action: Default also takes Interrupted and SyncFailed children, and any other group
 * action returns an empty list.
 */
fun SyncSourceTableRow.activeSources(): List<Source> {
    if (children.isEmpty()) return listOfNotNull(connectedSource)
    return when (actions) {
        SyncSourceActionState.Syncing -> children.filter { it.actions == SyncSourceActionState.Syncing }
        // Interrupted and SyncFailed match children by status rather than action, so a child
        // counts even when restoring changed its action to Restoring.
        SyncSourceActionState.Interrupted -> children.filter { it.status.status == SyncSourceStatus.Interrupted }
        SyncSourceActionState.SyncFailed -> children.filter { it.status.status == SyncSourceStatus.SyncFailed }
        SyncSourceActionState.Default -> children.filter {
            it.actions == SyncSourceActionState.Default ||
                it.actions == SyncSourceActionState.Interrupted ||
                it.actions == SyncSourceActionState.SyncFailed
        }
        else -> emptyList()
    }.mapNotNull { it.connectedSource }
}

/**
 * Every File source shares the label "Files", so they sort next to each other by id, and groupItem
 * later renames them by title.
 */
private fun SourceInfo.label(): String = if (source is Source.File) "Files" else source.displayName

/**
 * Falls back to the last path segment of the root. For example, "/music/rock/" is trimmed to
 * "/music/rock" and gives "rock". If that is also blank, the result is "Files".
 */
private fun SourceInfo.title(): String {
    val file = source as? Source.File ?: return label()
    return file.name.ifBlank {
        val root = file.rootPath.trimEnd('/')
        root.substringAfterLast('/')
    }.ifBlank { "Files" }
}

/**
 * A time in the future clamps to 0 and reads "Just now". Integer division floors each unit, so 90
 * s gives "1 minute ago" and 7,199 s gives "1 hour ago".
 */
fun Instant?.relativeTimeText(now: Instant): String? {
    if (this == null) return null
    val seconds = (now - this).inWholeSeconds.coerceAtLeast(0)
    return when {
        seconds < 60 -> "Just now"
        seconds < 60 * 60 -> timeAgoText(seconds / 60, "minute")
        seconds < 24 * 60 * 60 -> timeAgoText(seconds / 3600, "hour")
        else -> timeAgoText(seconds / (24 * 60 * 60), "day")
    }
}

/**
 * Only a count of exactly 1 is singular, so 0 reads "0 minutes ago".
 */
private fun timeAgoText(count: Long, unit: String): String =
    "$count $unit${if (count == 1L) "" else "s"} ago"

// Groups digits by thousands with commas.
private fun formatCount(value: Int): String {
    // Widening to Long lets -Int.MIN_VALUE be negated without overflow. Trace for 1234567:
    // reversed "7654321", chunked "765","432","1", joined "765,432,1", reversed "1,234,567".
    val number = value.toLong()
    val digits = (if (number < 0) -number else number).toString()
        .reversed()
        .chunked(3)
        .joinToString(",")
        .reversed()
    return (if (number < 0) "-" else "") + digits
}

/**
 * With fewer than two File sources the rows pass through unchanged. Otherwise the group row goes
 * where the first File source was. Every item before that index is a non-file row, so the index is
 * valid in the shortened list.
 */
private fun List<SyncResolveSource>.combineFileItems(now: Instant): List<SyncSourceTableRow> {
    val files = filter { it.info.source is Source.File }
    if (files.size < 2) return map { it.item }
    val insertion = indexOfFirst { it.info.source is Source.File }
    val rows = filter { it.info.source !is Source.File }.map { it.item }.toMutableList()
    rows.add(insertion, files.groupItem(now))
    return rows
}

/**
 * Children are renamed to their titles and sorted by lowercase title. The group status takes the
 * first matching case in this order: syncing, reviewing, restoring, failed, interrupted, waiting,
 * and otherwise synced.
 */
private fun List<SyncResolveSource>.groupItem(nowInstant: Instant): SyncSourceTableRow {
    val sorted = sortedBy { it.info.title().lowercase() }
    val rows = sorted.map {
        it.item.copy(name = it.info.title())
    }
    val active = sorted.filter { it.item.actions == SyncSourceActionState.Syncing }
    val reviewing = sorted.filter { it.item.actions == SyncSourceActionState.Reviewing }
    val failed = sorted.filter { it.item.status.status == SyncSourceStatus.SyncFailed }
    val interrupted = sorted.filter { it.item.status.status == SyncSourceStatus.Interrupted }
    val restoring = sorted.filter { it.item.actions == SyncSourceActionState.Restoring }
    val waiting = sorted.filter { it.item.status.status == SyncSourceStatus.WaitingToSync }
    val (status, action) = when {
        // active is non-empty here, which summarizeSyncProgress needs because it calls first().
        active.isNotEmpty() ->
            active.summarizeSyncProgress() to SyncSourceActionState.Syncing
        reviewing.isNotEmpty() ->
            reviewing.first().item.status to SyncSourceActionState.Reviewing
        restoring.isNotEmpty() ->
            restoring.first().item.status to SyncSourceActionState.Restoring
        // The text counts against every child, for example "2 of 5 folders".
        failed.isNotEmpty() -> SyncSourceStatusData(
            status = SyncSourceStatus.SyncFailed,
            label = "Sync failed",
            fileCountText = rows.formatFolderCount(failed.size),
        ) to SyncSourceActionState.SyncFailed
        interrupted.isNotEmpty() -> {
            // Only FailedState children with a positive total add to the progress, and each done
            // is clamped to its total. For example, 30/100 and 150/120 give "150 of 220 files".
            // With no such child the text falls back to the folder count.
            val progress = interrupted.mapNotNull { it.syncState as? FailedState }
                .filter { it.total > 0 }
            SyncSourceStatusData(
                status = SyncSourceStatus.Interrupted,
                label = "Interrupted",
                fileCountText = progress.takeIf { it.isNotEmpty() }?.let { states ->
                    formatFileProgress(
                        states.sumOf { it.done.coerceIn(0, it.total) },
                        states.sumOf { it.total },
                    )
                } ?: rows.formatFolderCount(interrupted.size),
            ) to SyncSourceActionState.Interrupted
        }
        // A single waiting child keeps its own label. The pending count sums every File source in
        // the group, not only the waiting ones, and SyncsElsewhere is used only when every child
        // has that action.
        waiting.isNotEmpty() -> SyncSourceStatusData(
            status = SyncSourceStatus.WaitingToSync,
            label = waiting.singleOrNull()?.item?.status?.label ?: "Waiting to sync",
            fileCountText = sumOf { it.info.pendingChanges }.pendingChangesText(),
        ) to if (rows.all { it.actions == SyncSourceActionState.SyncsElsewhere }) {
            SyncSourceActionState.SyncsElsewhere
        } else SyncSourceActionState.Default
        else -> {
            // A time is shown only when every child has a last successful sync. The earliest one
            // is used, so the text reflects the least recently synced folder.
            val completedAt = map { it.info.lastSuccessfulSyncAt }
            val animateCompletion = rows.any { it.status.animateCompletion }
            SyncSourceStatusData(
                status = SyncSourceStatus.Synced,
                label = "Synced",
                fileCountText = completedAt.takeIf { it.none { instant -> instant == null } }
                    ?.mapNotNull { it }?.minOrNull()
                    ?.relativeTimeText(nowInstant),
                progress = if (animateCompletion) 1f else null,
                animateCompletion = animateCompletion,
            ) to SyncSourceActionState.Default
        }
    }
    // The group takes the first child that has a connected source, and offers settings if any
    // child does.
    return SyncSourceTableRow(
        providerKind = SourceKind.Files,
        name = "Files",
        status = status,
        actions = action,
        connectedSource = rows.firstNotNullOfOrNull { it.connectedSource },
        settingsAvailable = rows.any { it.settingsAvailable },
        children = rows,
    )
}

/**
 * When every child is connecting, the first child's status is reused. A determinate total exists
 * only when every entry is Completed with a positive total. For example, 50/100 and 20/200 give
 * "70 of 300 files" and progress ≈ 0.233. Otherwise the status is indeterminate at 0.25.
 */
private fun List<SyncResolveSource>.summarizeSyncProgress(): SyncSourceStatusData {
    val completed = mapNotNull { it.syncState as? Completed }
    val totals = completed.mapNotNull { state ->
        state.total?.takeIf { it > 0 }
    }
    if (all { it.item.status.status == SyncSourceStatus.Connecting }) {
        return first().item.status
    }
    return if (totals.size == size) {
        val done = completed.sumOf { minOf(it.done, it.total ?: 0) }
        val total = totals.sum()
        SyncSourceStatusData(
            status = SyncSourceStatus.Syncing,
            label = "Importing…",
            fileCountText = formatFileProgress(done, total),
            progress = (done.toFloat() / total).coerceIn(0f, 1f),
        )
    } else {
        SyncSourceStatusData(
            status = SyncSourceStatus.Syncing,
            label = "Importing…",
            fileCountText = if (size == 1) {
                first().item.status.fileCountText
            } else {
                "$size folders"
            },
            progress = 0.25f,
            indeterminate = true,
        )
    }
}

private fun formatFileProgress(done: Int, total: Int): String =
    "${formatCount(done)} of ${formatCount(total)} files"

/**
 * File sources with a file format are judged by isSupportedFile. Every other source must have
 * supportFor return exactly SUPPORTED.
 */
private fun isSupported(
    source: Source,
    deviceProfile: DeviceProfile,
    playlistFolderResolutionSupported: Boolean,
): Boolean {
    return if (source is Source.File && source.type.hasFileFormat()) {
        source.isSupportedFile()
    } else {
        supportFor(source, playlistFolderResolutionSupported, deviceProfile) ==
            SourceDeviceSupport.SUPPORTED
    }
}

/**
 * These are the two states that buildItem turns into Syncing and Reviewing rows. buildItems shows
 * them only for targeted sources.
 */
private fun SyncState.isActiveSync(): Boolean =
    this is Completed || this is CancelledState

/**
 * buildItem marks a row as queued only when the message equals this exact text, so the two strings
 * must stay identical.
 */
private fun startingSyncAction(info: SourceInfo): SyncState = Completed(
    source = info.source,
    title = "${info.source.type.name} Sync",
    message = "Starting sync...",
)

/**
 * These are the states that buildItems may replace with a disconnected state when reauthentication
 * is required.
 */
private fun SyncState.isFinishedSync(): Boolean =
    this is IdleState || this is QueuedState || this is CompletedState

private fun elsewhereItem(
    info: SourceInfo,
    playlistFolderResolutionSupported: Boolean,
): SyncSourceTableRow = SyncSourceTableRow(
    providerKind = info.source.kind(),
    name = info.label(),
    status = SyncSourceStatusData(
        status = SyncSourceStatus.WaitingToSync,
        label = if (playlistFolderResolutionSupported) {
            "Sync on another computer"
        } else {
            "Sync on a computer"
        },
        fileCountText = info.pendingChanges.pendingChangesText(),
    ),
    actions = SyncSourceActionState.SyncsElsewhere,
    connectedSource = info.source,
    settingsAvailable = destinationForKind(info.source.kind()) != null,
)

/**
 * Only 1 is singular, so 0 reads "0 changes".
 */
private fun Int.pendingChangesText(): String =
    "$this ${if (this == 1) "change" else "changes"}"

/**
 * Any pending change gives a QueuedState carrying the count. Zero or less gives IdleState.
 */
private fun pendingAction(info: SourceInfo): SyncState = if (info.pendingChanges > 0) {
    QueuedState(
        source = info.source,
        pendingChanges = info.pendingChanges,
    )
} else {
    IdleState(info.source)
}

private fun buildItem(
    info: SourceInfo,
    state: SyncState,
    playlistFoldersMerged: Boolean,
    nowInstant: Instant,
    restoringChanges: Boolean,
): SyncSourceTableRow {
    val isImport = info.source is Source.File
    val (status, action) = when (state) {
        is QueuedState,
        is IdleState,
            -> when {
            // A running restore overrides both idle and queued rows with a Restoring status.
            restoringChanges -> SyncSourceStatusData(
                status = SyncSourceStatus.Restoring,
                label = "Importing…",
            )
            // The queued state's own count wins, and info.pendingChanges is used only when that
            // count is null.
            state is QueuedState ->
                info.waitingStatus(nowInstant, state.pendingChanges ?: info.pendingChanges)
            else ->
                info.waitingStatus(nowInstant)
        } to SyncSourceActionState.Default

        is Completed -> {
            // Connecting is detected by a case-insensitive substring of the message. It forces an
            // indeterminate bar even when a total is known.
            val isConnecting = state.message.contains("connect", ignoreCase = true)
            val total = state.total
            val hasKnownTotal = !isConnecting && total != null && total > 0
            // A known total gives a clamped fraction, for example 25 of 100 gives 0.25. An unknown
            // total shows 0.25 as a placeholder with indeterminate set.
            val progress = if (total != null && hasKnownTotal) {
                (state.done.toFloat() / total).coerceIn(0f, 1f)
            } else {
                0.25f
            }
            // File counts apply only to imports. Other sources fall back to playlistDetail for
            // progressDetail.
            val byteCounts = when {
                isImport && total != null && total > 0 ->
                    "${formatCount(state.done)} of ${formatCount(total)} files"
                else ->
                    null
            }
            val actionDetail = when {
                isConnecting -> "Connecting…"
                isImport -> "Importing…"
                playlistFoldersMerged -> "Syncing combined lists…"
                else -> "Syncing…"
            }
            // A null playlistsDone counts as 0 and is clamped to the total, for example "3 of 10
            // playlists".
            val playlistDetail = if (!isImport) {
                state.playlistsTotal?.takeIf { it > 0 }?.let { total ->
                    "${formatCount((state.playlistsDone ?: 0).coerceIn(0, total))} of ${formatCount(total)} playlists"
                }
            } else {
                null
            }
            SyncSourceStatusData(
                status = if (isConnecting) {
                    SyncSourceStatus.Connecting
                } else {
                    SyncSourceStatus.Syncing
                },
                label = actionDetail,
                fileCountText = byteCounts,
                progress = progress,
                indeterminate = !hasKnownTotal,
                queued = state.message == "Starting sync...",
                progressDetail = byteCounts ?: playlistDetail,
            ) to SyncSourceActionState.Syncing
        }
        is PausedState.DisconnectedState -> SyncSourceStatusData(
            status = SyncSourceStatus.AccountDisconnected,
            label = "Account disconnected",
        ) to SyncSourceActionState.AccountDisconnected
        is PausedState.ConfirmationState -> SyncSourceStatusData(
            status = SyncSourceStatus.SyncFailed,
            label = "Sync failed",
        ) to SyncSourceActionState.SyncFailed
        is CancelledState -> SyncSourceStatusData(
            status = SyncSourceStatus.AwaitingReview,
            label = "Awaiting review",
            progress = 0.25f,
            indeterminate = true,
        ) to SyncSourceActionState.Reviewing
        is FailedState -> SyncSourceStatusData(
            status = SyncSourceStatus.Interrupted,
            label = "Interrupted",
            fileCountText = interruptedText(state, isImport),
        ) to SyncSourceActionState.Interrupted

        is CompletedState ->
            if (state.message == "Sync stopped") {
                // A stopped sync shows waiting, or synced without animation when nothing is
                // pending. Any other completion shows synced with the completion animation.
                info.waitingStatus(nowInstant) to SyncSourceActionState.Default
            } else {
                info.syncedStatus(nowInstant, animateCompletion = true) to SyncSourceActionState.Default
            }
    }
    // While restoring, Default, Interrupted and SyncFailed rows switch their action to Restoring
    // but keep their status, which activeSources relies on.
    val effectiveAction = if (
        restoringChanges &&
        action in setOf(
            SyncSourceActionState.Default,
            SyncSourceActionState.Interrupted,
            SyncSourceActionState.SyncFailed,
        )
    ) {
        SyncSourceActionState.Restoring
    } else {
        action
    }
    return SyncSourceTableRow(
        providerKind = info.source.kind(),
        name = info.label(),
        status = status,
        actions = effectiveAction,
        connectedSource = info.source,
        settingsAvailable = destinationForKind(info.source.kind()) != null,
    )
}

private fun SourceInfo.syncedStatus(nowInstant: Instant, animateCompletion: Boolean = false) =
    SyncSourceStatusData(
        status = SyncSourceStatus.Synced,
        label = "Synced",
        fileCountText = lastSuccessfulSyncAt.relativeTimeText(nowInstant),
        progress = if (animateCompletion) 1f else null,
        animateCompletion = animateCompletion,
    )

/**
 * Zero or fewer pending changes falls through to the synced status with the last sync time.
 */
private fun SourceInfo.waitingStatus(nowInstant: Instant, count: Int = pendingChanges) =
    if (count > 0) {
        SyncSourceStatusData(
            status = SyncSourceStatus.WaitingToSync,
            label = "Waiting to sync",
            fileCountText = count.pendingChangesText(),
        )
    } else {
        syncedStatus(nowInstant)
    }

/**
 * A total of zero or less gives no text. done is clamped, so 130 of 100 reads "100 of 100 files"
 * for an import and "lists" otherwise.
 */
private fun interruptedText(state: FailedState, isImport: Boolean): String? {
    if (state.total <= 0) return null
    val noun = if (isImport) "files" else "lists"
    return "${formatCount(state.done.coerceIn(0, state.total))} of ${formatCount(state.total)} $noun"
}

/**
 * size is the receiver's size, meaning all children of the group, not only the matching ones.
 */
private fun List<SyncSourceTableRow>.formatFolderCount(count: Int): String =
    "$count of $size folders"
