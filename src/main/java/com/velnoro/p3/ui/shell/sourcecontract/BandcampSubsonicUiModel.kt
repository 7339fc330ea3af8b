/*
 * Holds the Subsonic sign-in state for Compose; the defaults mean disconnected, not connecting,
 * and no error.
 */
package com.velnoro.p3.ui.shell.sourcecontract

import androidx.compose.runtime.Immutable

@Immutable
data class BandcampSubsonicUiModel(
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val errorText: String? = null,
)
