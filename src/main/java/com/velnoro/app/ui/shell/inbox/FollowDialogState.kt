package com.velnoro.app.ui.shell.inbox

/** Everything the Follow dialog shows. */
data class FollowDialogState(
    val address: String = "",
    val phase: FollowState = FollowState.Idle,
    val fediverse: Boolean = false,
    /** Another name the address is seen as; null when there is none. */
    val seenAs: String? = null,
    /** Whether handles can be chosen at all. */
    val handlesAvailable: Boolean = false,
    /** The handle picker is open. */
    val choosingHandle: Boolean = false,
)
