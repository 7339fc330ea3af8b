package com.velnoro.player.ui.components

/**
 * Startup state of the embedded browser.
 *  - [StartingState]: platform init is in flight
 *  - [ReadyState]: platform init succeeded; [ReadyState.url] is the page to show
 *  - [UnavailableState]: platform init failed
 */
sealed interface EmbeddedBrowserLoadState {
    /**
     * Set when platform init fails, as described above.
     */
    data object UnavailableState : EmbeddedBrowserLoadState

    data object StartingState : EmbeddedBrowserLoadState

    /**
     * url is only available once init succeeds, so it is carried by ReadyState alone.
     */
    data class ReadyState(val url: String) : EmbeddedBrowserLoadState
}
