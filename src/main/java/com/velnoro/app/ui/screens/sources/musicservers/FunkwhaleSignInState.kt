package com.velnoro.app.ui.screens.sources.musicservers

import com.velnoro.p3.domain.core.Source

/** State for the Funkwhale sign-in. */
data class FunkwhaleSignInState(
    val host: String,
    val phase: FunkwhaleSignInPhase,
    val source: Source.OpenSubsonic? = null,
    val otherAccount: Boolean = false,
)
