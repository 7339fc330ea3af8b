package com.velnoro.player.ui.shell.compact

/** What a compact notice is about; the earlier a category, the higher it ranks for display. */
enum class CompactNoticeCategory {
    AccountDisconnected,
    SyncFailed,
    FindingTracks,
    Syncing,
}
