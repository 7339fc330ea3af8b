package com.velnoro.app.ui.shell.inbox

/** The overflow menu's callbacks, one per item. Every handler defaults to a no-op. */
data class FollowingActions(
    /** Pause (true) / resume (false) a subscription. */
    val onPause: (sourceUrl: String, paused: Boolean) -> Unit = { _, _ -> },
    /** Pull this one feed now. */
    val onCheckNow: (sourceUrl: String) -> Unit = {},
    /** Open the source's web page. */
    val onOpenPage: (sourceUrl: String) -> Unit = {},
    val onUnfollow: (sourceUrl: String) -> Unit = {},
    /** Look for feeds on this subscription's page again. */
    val onAskAgain: (sourceUrl: String) -> Unit = {},
    val onFollow: () -> Unit = {},
    val onDismiss: () -> Unit = {},
)
