/*
 * Decides what happens after a pull-to-refresh release and turns that decision into snackbar copy.
 * resolvePullRefreshFollowUp reads a PullRefreshInput through ordered rules and returns a
 * PullRefreshOutcome. followUpMessage then maps the outcome's follow-up, plus an optional
 * cloud-check result, to a message, or to null where an ask or sync step follows instead. syncKind
 * limits which scopes can sync, and relativeTime formats elapsed time in coarse words. The
 * functions keep no state.
 */
package com.velnoro.p3.ui.shell.compact.refresh

import kotlin.time.Instant

/** The kind of sync a pull offers in this scope. TangleList, Hidden and Captured have none. */
fun PullRefreshScopeKind.syncKind(): PullRefreshSyncKind? = when (this) {
    PullRefreshScopeKind.Library,
    PullRefreshScopeKind.Source,
    -> PullRefreshSyncKind.Sources
    PullRefreshScopeKind.Playlist -> PullRefreshSyncKind.Playlists
    PullRefreshScopeKind.TangleList,
    PullRefreshScopeKind.Hidden,
    PullRefreshScopeKind.Captured,
    -> null
}

/**
 * The first matching rule decides the follow-up. Offline and already-syncing
 * pulls are never cloud-check eligible.
 */
fun resolvePullRefreshFollowUp(input: PullRefreshInput): PullRefreshOutcome = when {
    // Offline is checked first, so a pull that is offline while a sync runs reports Offline, not
    // AlreadySyncing.
    !input.online ->
        PullRefreshOutcome(isCloudCheckEligible = false, followUp = PullRefreshFollowUp.Offline)

    input.syncRunning ->
        PullRefreshOutcome(isCloudCheckEligible = false, followUp = PullRefreshFollowUp.AlreadySyncing)

    // Filtered views report the cloud result.
    input.filtered ->
        PullRefreshOutcome(
            isCloudCheckEligible = input.cloudCheckEligible,
            followUp = PullRefreshFollowUp.FilteredCloudResult,
        )

    // The library cannot sync on this phone.
    input.scope == PullRefreshScopeKind.Library && !input.canSyncHere ->
        PullRefreshOutcome(
            isCloudCheckEligible = input.cloudCheckEligible,
            followUp = if (input.sourcesDisconnected) PullRefreshFollowUp.SourcesDisconnected
            else PullRefreshFollowUp.NothingToSync,
        )

    // Reached only for unfiltered pulls outside the Library-without-canSyncHere case, so a Library
    // here can always sync. Scopes with a null syncKind, or any scope without canSyncHere, fall
    // through to CloudResult.
    input.scope.syncKind() != null && input.canSyncHere -> {
        val followUp = when (input.scope) {
            PullRefreshScopeKind.Library ->
                if (input.syncWithoutAsking) PullRefreshFollowUp.SyncLibrary
                else PullRefreshFollowUp.AskLibrary
            else ->
                if (input.syncWithoutAsking) PullRefreshFollowUp.SyncScope
                else when (input.scope) {
                    // The non-null syncKind check leaves only Source and Playlist in this branch,
                    // so the inner else means Playlist.
                    PullRefreshScopeKind.Source -> PullRefreshFollowUp.AskSource
                    else -> PullRefreshFollowUp.AskPlaylist
                }
        }
        PullRefreshOutcome(isCloudCheckEligible = input.cloudCheckEligible, followUp = followUp)
    }

    else ->
        PullRefreshOutcome(isCloudCheckEligible = input.cloudCheckEligible, followUp = PullRefreshFollowUp.CloudResult)
}

/**
 * The snackbar message for a follow-up, or null for ask and sync outcomes and
 * for cloud results without a cloud check.
 */
fun followUpMessage(followUp: PullRefreshFollowUp, cloud: CloudCheckResult?): PullRefreshMessage? = when (followUp) {
    // With no cloud result, no snackbar is shown.
    PullRefreshFollowUp.CloudResult ->
        cloud?.let { PullRefreshMessage(text = PullRefreshText.cloudCheckLabel(it)) }
    // Unlike the plain cloud result, this uses its own up-to-date wording and always offers a
    // SyncSources action.
    PullRefreshFollowUp.FilteredCloudResult -> cloud?.let {
        PullRefreshMessage(
            text = when (it) {
                CloudCheckResult.UpToDate -> "Up to date with your Tangle cloud"
                CloudCheckResult.Updated -> "Updated from your other devices"
            },
            action = PullRefreshMessageAction.SyncSources,
        )
    }
    PullRefreshFollowUp.Offline -> PullRefreshMessage("You're offline. Pull again when connected.")
    PullRefreshFollowUp.AlreadySyncing -> PullRefreshMessage("Already syncing. New changes show up as they arrive.")
    PullRefreshFollowUp.NothingToSync ->
        PullRefreshMessage("Nothing to sync on this phone yet", PullRefreshMessageAction.AddSource)
    PullRefreshFollowUp.SourcesDisconnected ->
        PullRefreshMessage("Your sources are disconnected", PullRefreshMessageAction.Reconnect)
    PullRefreshFollowUp.AskLibrary,
    PullRefreshFollowUp.AskSource,
    PullRefreshFollowUp.AskPlaylist,
    PullRefreshFollowUp.SyncLibrary,
    PullRefreshFollowUp.SyncScope,
    -> null
}

/** The time from [then] to [now] in words; times after [now] read as "just now". */
fun relativeTime(then: Instant, now: Instant): String {
    // A negative span, when then is after now, clamps to zero and reads "just now". For 3 days 5
    // hours: 277200 seconds, 4620 minutes, 77 hours, 3 days, giving "3 days ago".
    val seconds = (now - then).inWholeSeconds.coerceAtLeast(0L)
    val minutes = seconds / 60
    val hours = minutes / 60
    val days = hours / 24
    return when {
        seconds < 60 -> "just now"
        minutes < 60 -> ago(minutes, "minute")
        hours < 24 -> ago(hours, "hour")
        // One whole day, that is 24 to 47 hours, reads "yesterday".
        days < 2 -> "yesterday"
        days < 14 -> ago(days, "day")
        // Days 14 to 59 become 2 to 8 weeks, for example 45 days gives "6 weeks ago".
        days < 60 -> ago(days / 7, "week")
        // Days 60 to 364 become 2 to 12 months, for example 364 days gives "12 months ago".
        days < 365 -> ago(days / 30, "month")
        else -> ago(days / 365, "year")
    }
}

/**
 * The unit stays singular only for a count of 1, as in "1 hour ago" or "1 year ago".
 */
private fun ago(count: Long, unit: String): String = "$count $unit${if (count == 1L) "" else "s"} ago"
