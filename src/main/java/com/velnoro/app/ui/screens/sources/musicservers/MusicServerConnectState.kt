package com.velnoro.app.ui.screens.sources.musicservers

import com.velnoro.p3.platform.opensubsonic.OpenSubsonicConnectError
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicProfile
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicServer

/**
 * One in-progress attempt to add a music server. The password is not held here; it is
 * passed in to [canSubmitCredentials].
 */
data class MusicServerConnectState(
    val step: MusicServerConnectStep = MusicServerConnectStep.Address,
    val address: String = "",
    val isDetecting: Boolean = false,
    val server: OpenSubsonicServer? = null,
    val username: String = "",
    val funkwhaleToken: String = "",
    val useFunkwhaleToken: Boolean = false,
    val ownsLibrary: Boolean? = null,
    val isConnecting: Boolean = false,
    val error: OpenSubsonicConnectError? = null,
    val reconnecting: Boolean = false,
    val existingAccounts: List<String> = emptyList(),
    val isBandcamp: Boolean = false,
) {
    /**
     * Every check must pass: a detected server, no connect in progress, and non-blank username and
     * password. Whitespace-only input counts as blank.
     */
    fun canSubmitCredentials(password: String): Boolean {
        val confirmedServer = server ?: return false
        if (isConnecting) return false
        if (username.isBlank()) return false
        if (password.isBlank()) return false
        // The when covers every profile, so adding a profile fails compilation here until it is
        // handled.
        return when (confirmedServer.profile) {
            is OpenSubsonicProfile.Funkwhale -> true
            // A personal server also needs the library-ownership answer.
            is OpenSubsonicProfile.PersonalServer -> ownsLibrary != null
            OpenSubsonicProfile.Bandcamp -> true
        }
    }

    /**
     * Only needs a non-blank address and no detection running; the address is not otherwise
     * validated here.
     */
    val canConnect: Boolean
        get() = address.isNotBlank() && !isDetecting

    /** The Funkwhale browser sign-in fell back to a pasted access token. */
    val isTokenFallback: Boolean get() = useFunkwhaleToken

    val isReconnecting: Boolean get() = reconnecting
}
