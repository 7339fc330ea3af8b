/*
 * Immutable state holder: a list of server rows, a loading flag, and nullable fields that stay
 * null by default.
 */
package com.velnoro.app.ui.screens.sources.musicservers

import com.velnoro.p3.domain.core.Source

/**
 * The defaults give no rows with isLoading true, so a new instance reads as still loading until
 * replaced, e.g. via copy.
 */
data class MusicServersScreenState(
    val servers: List<MusicServerRow> = emptyList(),
    val isLoading: Boolean = true,
    val connect: MusicServerConnectState? = null,
    val settingsOpenFor: Long? = null,
    val confirmDisconnect: Source.OpenSubsonic? = null,
    val confirmWholeLibrary: WholeLibraryConfirmation? = null,
    val funkwhaleSignIn: FunkwhaleSignInState? = null,
)
