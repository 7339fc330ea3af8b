package com.velnoro.app.ui.screens.sources

import com.velnoro.tangle.platform.BandcampAuthState
import com.velnoro.tangle.platform.BandcampFullAccessConnectError

/** UI state of the Bandcamp Full Access connection. */
data class BandcampFullAccessUiState(
    val state: BandcampAuthState,
    val connecting: Boolean = false,
    val error: BandcampFullAccessConnectError? = null,
    /** The Subsonic collection setting, or null when not set. */
    val subsonicCollection: Boolean? = null,
    /** Whether the Subsonic collection setting is locked. */
    val subsonicCollectionLocked: Boolean = false,
)
