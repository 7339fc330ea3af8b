package com.velnoro.player.ui.components

/**
 * Startup state of the embedded browser.
 *  - [Starting]: platform init is in flight
 *  - [Ready]: platform init succeeded; [Ready.url] is the page to show
 *  - [Unavailable]: platform init failed
 */
sealed interface LoadState2 {
    /**
     * Set when platform init fails, as described above.
     */
    data object Unavailable : LoadState2

    data object Starting : LoadState2

    /**
     * url is only available once init succeeds, so it is carried by Ready alone.
     */
    data class Ready(val url: String) : LoadState2
}
