package com.velnoro.p3.ui.shell.compact.refresh

/** Where a pull happens: the whole library, a source, a playlist, a Tangle list, hidden or captured tracks. */
enum class PullRefreshScopeKind { Library, Source, Playlist, TangleList, Hidden, Captured }

/** What a pull can sync: the sources, or the playlists. */
enum class PullRefreshSyncKind { Sources, Playlists }

/** What follows a pull, as [resolvePullRefreshFollowUp] decides it. */
enum class PullRefreshFollowUp {
    Offline, AlreadySyncing, FilteredCloudResult, SourcesDisconnected, NothingToSync, CloudResult,
    AskLibrary, AskSource, AskPlaylist, SyncLibrary, SyncScope,
}

/** The follow-up of a pull, and whether the Tangle cloud may be checked for it. */
data class PullRefreshOutcome(val isCloudCheckEligible: Boolean, val followUp: PullRefreshFollowUp)

/** What a check of the Tangle cloud found: nothing new, or changes from the user's other devices. */
enum class CloudCheckResult { UpToDate, Updated }

/** The one action a pull's message may offer. */
enum class PullRefreshMessageAction { SyncSources, AddSource, Reconnect }
