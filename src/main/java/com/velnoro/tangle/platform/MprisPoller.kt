package com.velnoro.tangle.platform

/**
 * Stand-in: the Linux desktop's media-player bus (MPRIS over D-Bus) is a system service that no
 * served package here reaches, so nothing is polled. [start] is the hook Main calls at start-up.
 */
object MprisPoller {
    fun start() = Unit
}
