package com.velnoro.app.ui.shell.inbox

import com.velnoro.p3.api.inbox.InboxFeedOption
import com.velnoro.p3.api.inbox.InboxFound

/** The Follow dialog's phase: one at a time. */
sealed interface FollowState {
    /** Nothing fetched yet. */
    data object Idle : FollowState

    /** Fetching. */
    data object Detecting : FollowState

    /** The address resolved to feeds. [options] are the feeds found; [selectedUrl] is what the
        dialog will follow, which need not be among [options]. [following] is set once that address
        is already followed. */
    data class Found(
        val found: InboxFound,
        val options: List<InboxFeedOption>,
        val selectedUrl: String,
        val following: Boolean = false,
    ) : FollowState

    /** Nothing to follow; [message] says why. */
    data class Problem(val message: String, val offersMusicServer: Boolean) : FollowState
}
