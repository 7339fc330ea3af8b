package com.velnoro.app.ui.screens.sources.musicservers

import com.velnoro.p3.domain.core.Source

/** State for the Funkwhale sign-in. */
data class FunkwhaleSignInState(
    val address: String,
    val phase: FunkwhaleSignInPhase,
    val source: Source.OpenSubsonic? = null,
    val persistError: Boolean = false,
) {
    val host: String get() = address

    /** The pod signed in another account than the one being connected. */
    val isOtherAccount: Boolean get() = persistError
}
