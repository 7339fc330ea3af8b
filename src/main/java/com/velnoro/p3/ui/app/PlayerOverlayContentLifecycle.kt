package com.velnoro.p3.ui.app

/**
 * Optional enter/leave callbacks for the overlay's content. Both callbacks default to no-ops.
 */
data class PlayerOverlayContentLifecycle(
    val onEnter: () -> Unit = {},
    val onLeave: () -> Unit = {}
)
