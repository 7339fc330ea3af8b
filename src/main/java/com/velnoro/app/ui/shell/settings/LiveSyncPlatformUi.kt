package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.sync.live.LiveSyncAvailability

/** A platform's live-sync availability, whether live sync is offered there, and whether it is on. */
data class LiveSyncPlatformUi(
    val availability: LiveSyncAvailability,
    val offered: Boolean,
    val live: Boolean,
) {
    /**
     * True only when offered and availability is not Unavailable; live plays no part here.
     */
    val showInAbout: Boolean
        get() = offered && availability !is LiveSyncAvailability.Unavailable
}
