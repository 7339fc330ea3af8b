/*
 * Supplies the fixed English wording for the sync review screens as stateless functions. Some pick
 * their text from an argument such as a filter, an operation, a count or a platform name. Each
 * call builds its string anew, so calls can come in any order.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.sync.merge.TrackViewFilter

internal fun reviewChangesTitle(): String = "Review changes"

internal fun lookingForChangesLabel(): String = "Looking for changes…"

internal fun updatingChangesLabel(): String = "Updating changes…"

internal fun reviewChangesFrom(platformName: String) =
    "Review changes from Tangle and $platformName before they are applied."

/**
 * This is a when expression with no else branch, so it must name every TrackViewFilter case to
 * compile.
 */
internal fun filterLabel(filter: TrackViewFilter): String =
    when (filter) {
        TrackViewFilter.ChangesOnly -> "Changes only"
        TrackViewFilter.All -> "All"
        TrackViewFilter.ConflictsOnly -> "Conflicts only"
    }

internal fun tangleLabel(): String = "Tangle"

internal fun afterSyncLabel(): String = "After sync"

internal fun doesNotExistLabel(): String = "Does not exist"

internal fun onlyReviewConflictsLabel(): String = "Only review conflicts"

internal fun cancelLabel(): String = "Cancel"

internal fun closeLabel(): String = "Close"

internal fun resolveConflictLabel(): String = "Resolve conflict"

internal fun removeLabel(): String = "Remove"

internal fun folderLabel(): String = "Folder"

/**
 * True gives the track wording, and false gives the tag wording.
 */
internal fun noChangesLabel(tracks: Boolean): String = if (tracks) "No track changes" else "No tag changes"

/**
 * For example, a count of 1 gives "Resolve 1 conflict" and 3 gives "Resolve 3 conflicts". Zero or
 * a negative count gives "Apply changes" instead.
 */
internal fun resolveConflictsLabel(count: Int): String =
    if (count > 0) "Resolve $count ${if (count == 1) "conflict" else "conflicts"}" else "Apply changes"

internal fun autoSyncHint(): String =
    "Tangle syncs automatically and only asks for your input when something needs a decision. You can change this in settings."

internal fun toggleExpandLabel(expanded: Boolean) = if (expanded) "Collapse" else "Expand"

/**
 * Like filterLabel, this has no else branch, so a new operation needs its own label here.
 */
internal fun operationLabel(operation: SyncReviewOperation): String =
    when (operation) {
        SyncReviewOperation.Added -> "Added"
        SyncReviewOperation.Removed -> "Removed"
        SyncReviewOperation.Renamed -> "Renamed"
        SyncReviewOperation.Modified -> "Modified"
        SyncReviewOperation.Moved -> "Moved"
    }

/**
 * The count is inserted as given, and the text always says "lists". A count of 1 still reads "1
 * lists".
 */
internal fun syncedListsMissingMessage(
    count: Int,
    platformName: String,
): String =
    "$count lists Tangle synced from $platformName aren't there anymore. If you connected a different " +
        "account or library, cancel this sync: applying it deletes these lists from Tangle."
