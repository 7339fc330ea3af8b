package com.velnoro.p3.ui.shell.compact.refresh

/** Everything one pull-to-refresh release is decided on. */
data class PullRefreshInput(
    val scope: PullRefreshScopeKind,
    val filtered: Boolean,
    val cloudCheckEligible: Boolean,
    val syncRunning: Boolean,
    val online: Boolean,
    val canSyncHere: Boolean,
    val syncWithoutAsking: Boolean,
    val sourcesDisconnected: Boolean,
)
