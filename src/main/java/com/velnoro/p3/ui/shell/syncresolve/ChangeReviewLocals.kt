package com.velnoro.p3.ui.shell.syncresolve

import androidx.compose.runtime.staticCompositionLocalOf
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.PlaylistChangeStatus
import com.velnoro.p3.domain.sync.merge.TrackChange
import com.velnoro.p3.domain.sync.merge.trackChangesOf
import com.velnoro.p3.domain.sync.review.HoldReason
import com.velnoro.p3.domain.sync.review.IgnoredSyncChange
import com.velnoro.p3.domain.sync.review.ReviewDecision
import com.velnoro.p3.domain.sync.review.SyncChangeKind
import com.velnoro.p3.domain.sync.review.SyncChangeSide
import com.velnoro.p3.domain.sync.review.SyncPermissions
import com.velnoro.p3.domain.sync.review.changeLabelOutline
import java.util.Locale

// The provided actions, so an action button can reach them without a
// parameter on every call between here and the row it ends up on.
internal val LocalSyncReviewActions = staticCompositionLocalOf<SyncReviewActions?> { null }

/** Whether the surfaces in this review carry their short action hints. */
internal val LocalShowSyncReviewHints = staticCompositionLocalOf { false }

/** Whether the playlist change has been restored, kept or removed. */
internal fun PlaylistChange.isSettledChange(): Boolean =
    status == PlaylistChangeStatus.Restored ||
        status == PlaylistChangeStatus.Kept ||
        status == PlaylistChangeStatus.Removed


/** The undo confirmation for a whole playlist change. */
internal fun undoDialog(change: PlaylistChange, category: String): SyncReviewUndoConfirmation {
    // The outline puts together the original name, the removed snapshot's tag name and the
    // original parent path; the last two may be null.
    val originalNames = changeLabelOutline(
        change.originalName, change.removedSnapshot?.tagName, change.originalParentPath,
    )
    // Only Kept and Removed get their own wording; any other status reads as a return to the
    // original names.
    val body = when (change.status) {
        PlaylistChangeStatus.Kept ->
            "“${change.playlistName}” stays in Tangle and won’t be deleted on $category."
        PlaylistChangeStatus.Removed ->
            "“${change.playlistName}” will be removed from Tangle. It hasn’t been " +
                "created on $category."
        else -> "“${change.playlistName}” goes back to “$originalNames”."
    }
    // The track key is prefixed with "list:" so a whole-playlist undo has a key separate from any
    // track's key. It carries no decisions and offers no ignore.
    return SyncReviewUndoConfirmation(
        changeKey = change.changeKey,
        trackChangeKey = "list:${change.changeKey}",
        decisions = emptyList(),
        title = "Undo this change?",
        body = body,
        ignoreAvailable = false,
        ignoredChanges = emptyList(),
    )
}

/**
 * Which actions a difference's row may put in its menu; null when the change
 * carries no decisions at all. `request` gates Ignore for a still-open change.
 */
internal fun changeFlags(
    decisionLog: Set<ReviewDecision>,
    ignoredChanges: List<IgnoredSyncChange>,
    playlist: PlaylistChange,
    change: TrackChange,
    request: Boolean,
): SyncReviewRowActions? {
    val decisions = change.changesForResolution(playlist.changeKey)
    // Without any decision there is nothing to decide, undo or ignore, so the row gets no menu at
    // all.
    if (decisions.isEmpty()) return null
    val decided = decisions.any { it in decisionLog }
    // Checks the change against each ignore under the ignore's own source type, so an ignore
    // matches whatever source it was recorded for.
    val ignored = ignoredChanges.any { ignored ->
        decisions.any { ignored.matches(ignored.sourceType, it) }
    }
    // A decision outranks an ignore: a decided change counts as decided, and as ignored only in
    // the third flag, so the two open states never hold at once.
    val ignoredOpen = !decided && ignored
    val open = !decided && !ignoredOpen
    // A placeholder row never offers Ignore, even when one of its decisions is ignorable.
    val ignorable = !change.isPlaceholder && decisions.any { it.isIgnorable }
    return SyncReviewRowActions(
        true,
        decided,
        decided && ignored,
        ignorable,
        ignoredOpen,
        request && open,
        open,
    )
}

/** The decisions for every side of [TrackChange] the merge holds nothing back on. */
internal fun TrackChange.unheldChanges(playlistKey: String): List<ReviewDecision> =
    sides.filter { it !in holdReasons.keys }
        .mapNotNull { changeFor(playlistKey, it) }

/**
 * The unheld decisions, plus the Tangle side where it is held back for a
 * reason that doesn't block resolving it.
 */
internal fun TrackChange.changesForResolution(playlistKey: String): List<ReviewDecision> =
    unheldChanges(playlistKey) + holdReasons
        .filter { (side, reason) -> side == SyncChangeSide.Tangle && !reason.blocksResolution }
        .keys
        .mapNotNull { changeFor(playlistKey, it) }

/** The Tangle-side decisions of this change, only while the playlist has a removed snapshot. */
internal fun TrackChange.snapshotTangleChanges(playlist: PlaylistChange): List<ReviewDecision> =
    if (playlist.removedSnapshot == null) {
        // Without a removed snapshot there is nothing on the Tangle side to restore from.
        emptyList()
    } else {
        // Uses the resolution set, so a Tangle side held back for a reason that doesn't block
        // resolution is included.
        changesForResolution(playlist.changeKey).filter { it.side == SyncChangeSide.Tangle }
    }

/** What the playlist lets Tangle do on the platform; nothing when it isn't editable. */
internal fun PlaylistChange.syncPermissions(editable: Boolean): SyncPermissions =
    if (!editable) {
        // A list that isn't editable allows nothing, whatever its capabilities say.
        SyncPermissions.none()
    } else {
        // Arguments are passed by position, so this order must match the SyncPermissions
        // constructor: add, remove, reorder.
        SyncPermissions(capabilities.canAddTracks, capabilities.canRemoveTracks, capabilities.canReorder)
    }

/**
 * The confirmation sheet's dialog data for [change]: one line per decision on
 * what undoing it does, and the ignorable Platform-side decisions the platform
 * won't let Tangle undo, as the changes the ignore toggle would persist.
 */
internal fun buildChangeDialog(
    mode: SyncReviewMode,
    playlist: PlaylistChange,
    change: TrackChange,
    decisions: List<ReviewDecision>,
    sourceType: SourceType,
    platformName: String,
    permissions: SyncPermissions,
    accountId: Long?,
): SyncReviewUndoConfirmation {
    // A null title falls back to the generic wording, so every sentence still names a subject.
    val changeTitle = change.trackTitle ?: defaultTrackTitle
    val playlistName = playlist.playlistName
    // Platform-side decisions whose kind the permissions don't allow. These get the "keeps its
    // version" line in place of an effect, and only these can be offered for ignoring.
    val undoUnsupported = decisions.filter {
        it.side == SyncChangeSide.Platform && !permissions.allows(it.kind)
    }
    val effects = decisions.map { decision ->
        when (decision.side) {
            SyncChangeSide.Tangle -> when (decision.kind) {
                SyncChangeKind.Add ->
                    "“$changeTitle” will be taken out of “$playlistName” in Tangle."
                SyncChangeKind.Remove ->
                    "“$changeTitle” will go back into “$playlistName” in Tangle."
                SyncChangeKind.Move ->
                    "“$changeTitle” will move back to its place in “$playlistName” in Tangle."
            }
            SyncChangeSide.Platform ->
                if (decision in undoUnsupported) {
                    "$platformName doesn’t let Tangle undo this, so Tangle keeps its version and the change shows again next sync."
                } else {
                    when (decision.kind) {
                        SyncChangeKind.Add ->
                            "“$changeTitle” will be removed from “$playlistName” on $platformName."
                        SyncChangeKind.Remove ->
                            "“$changeTitle” will be added back to “$playlistName” on $platformName."
                        SyncChangeKind.Move ->
                            "“$changeTitle” will move back to its place in “$playlistName” on $platformName."
                    }
                }
        }
    }
    // Only Sync mode defers the undo until changes are applied, and only Sync mode says so.
    val note = when (mode) {
        SyncReviewMode.Sync ->
            "This happens when you apply changes."
        SyncReviewMode.Local -> null
    }
    // Only ignorable decisions the platform can't undo become ignores, so ignoreAvailable is false
    // whenever every Platform decision can be undone.
    val ignoredChanges = undoUnsupported
        .filter { it.isIgnorable }
        .map { decision ->
            IgnoredSyncChange.from(
                sourceType = sourceType,
                decision = decision,
                playlistName = playlistName,
                trackTitle = change.trackTitle,
                trackArtist = change.trackArtist,
                accountId = accountId,
            )
        }
    return SyncReviewUndoConfirmation(
        changeKey = playlist.changeKey,
        trackChangeKey = change.trackChangeKey,
        decisions = decisions,
        title = "Undo this change?",
        body = (effects.distinct() + listOfNotNull(note)).joinToString(" "),
        ignoreAvailable = ignoredChanges.isNotEmpty(),
        ignoredChanges = ignoredChanges,
    )
}

// Copy helpers.

internal val DontShowAgainDescription: String
    get() = "Don’t show this again"

internal fun ignoredNoticeMessage(platformName: String): String =
    "Tangle stops reporting this difference. You can see ignored differences in $platformName settings."

internal val UndoActionLabel: String
    get() = "Undo"

// "change" on its own names the subject: the surrounding sentence already
// puts the change on screen via the playlist's name.
internal val changeSubject: String
    get() = "change"

internal val defaultTrackTitle: String
    get() = "This track"

/** The undo action's description, with the subject's first letter lowercased. */
internal fun undoActionDescription(subject: String, name: String): String =
    "Undo ${subject.replaceFirstChar { it.lowercase(Locale.ROOT) }}: $name"

internal fun moreActionsDescription(name: String): String = "More actions for $name"

internal val TrackLabel: String
    get() = "Track"

internal val WhyNotSyncedLabel: String
    get() = "Why it isn't synced"

internal val KeepLabel: String
    get() = "Keep"

internal fun undoneStatusLabel(ignored: Boolean): String =
    if (ignored) "Undone · Ignored" else "Undone"

internal fun notSyncedTitle(count: Int): String = "Not synced ($count)"

/**
 * The held-back track changes of [playlists], grouped per playlist and sorted
 * by hold reason; each row marks whether it starts a new reason.
 */
internal fun notSyncedGroups(playlists: List<PlaylistChange>): List<NotSyncedGroup> =
    playlists
        .flatMap { playlist ->
            trackChangesOf(playlist).mapNotNull { change ->
                change.primaryHoldReason()?.let { NotSyncedRow(playlist, change, it) }
            }
        }
        .groupBy { it.playlist.changeKey }
        .map { (changeKey, rows) ->
            val sorted = rows.sortedBy { it.reason }
            // Every row in a group shares one changeKey, so the first row's playlist name stands
            // for the group; groupBy never yields an empty list, so first() cannot throw.
            val playlistName = sorted.first().playlist.playlistName
            NotSyncedGroup(
                changeKey,
                playlistName,
                sorted.mapIndexed { index, row ->
                    row.copy(startsReasonGroup = index == 0 || sorted[index - 1].reason != row.reason)
                },
            )
        }

/**
 * Every HoldReason has its own wording, so this when must stay exhaustive whenever a reason is
 * added.
 */
internal fun holdReasonExplanation(reason: HoldReason, platformName: String): String =
    when (reason) {
        HoldReason.Ignored ->
            "You chose not to sync these. Show again to sync them."
        HoldReason.UndoUnsupported ->
            "You undid these, but $platformName can’t take them back, so they stay as they are on $platformName."
        HoldReason.NotOnPlatform ->
            "Tangle has no version of these that $platformName can play, so they stay in the list in Tangle and aren’t added on $platformName."
        HoldReason.Searching ->
            "They’re added on $platformName once Tangle finds them."
        HoldReason.NeedsMatchCheck ->
            "Check each match to add it on $platformName."
        HoldReason.AddUnsupported ->
            "$platformName doesn’t let Tangle add tracks to these lists, so they stay in Tangle only."
        HoldReason.RemoveUnsupported ->
            "$platformName doesn’t let Tangle remove tracks from these lists, so they stay on $platformName."
        HoldReason.ReorderUnsupported ->
            "$platformName doesn’t let Tangle reorder these lists, so the order stays as it is there."
        HoldReason.ImportUnsupported ->
            "They stay on $platformName and aren’t added to Tangle for now."
    }

/**
 * Titles and explanations are paired per reason; keep the two in step when one changes.
 */
internal fun holdReasonTitle(reason: HoldReason, platformName: String): String =
    when (reason) {
        HoldReason.Ignored -> "Ignored by you"
        HoldReason.UndoUnsupported -> "$platformName can’t undo these"
        HoldReason.NotOnPlatform -> "Not on $platformName"
        HoldReason.Searching -> "Tangle is still looking for these on $platformName"
        HoldReason.NeedsMatchCheck -> "Possible matches on $platformName to check"
        HoldReason.AddUnsupported -> "$platformName can’t add tracks to these lists"
        HoldReason.RemoveUnsupported -> "$platformName can’t remove tracks from these lists"
        HoldReason.ReorderUnsupported -> "$platformName can’t reorder these lists"
        HoldReason.ImportUnsupported -> "Tangle doesn’t import these from $platformName yet"
    }

/** The reason the change is held back, the Platform side's first. */
internal fun TrackChange.primaryHoldReason(): HoldReason? =
    holdReasons[SyncChangeSide.Platform] ?: holdReasons[SyncChangeSide.Tangle]

// The unignore action. The word is Ignored's counterpart, so the two read as
// the same thing.
internal val unignoreAvailable: String
    get() = "Show again"

/** The ignorable [decisions] of this change, as the ignores they would persist. */
internal fun TrackChange.ignoredChangesFor(
    playlist: PlaylistChange,
    sourceType: SourceType,
    decisions: List<ReviewDecision>,
    accountId: Long?,
): List<IgnoredSyncChange> =
    decisions
        .filter { it.isIgnorable }
        .map { decision ->
            IgnoredSyncChange.from(
                sourceType = sourceType,
                decision = decision,
                playlistName = playlist.playlistName,
                trackTitle = trackTitle,
                trackArtist = trackArtist,
                accountId = accountId,
            )
        }

internal val DontShowAgainLabel: String
    get() = "Don’t show again"

internal val IgnoredLabel: String
    get() = "Ignored"
