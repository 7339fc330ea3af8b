/*
 * Turns Bandcamp full access connection outcomes into text for the user. It builds a status line
 * for a connected username, adding a clause when alwaysOn is set, and picks one fixed sentence for
 * each connect error.
 */
package com.velnoro.p3.ui.shell.settings

import com.velnoro.tangle.platform.BandcampFullAccessConnectError

object BandcampFullAccessMessages {
    fun connectedText(
        username: String,
        alwaysOn: Boolean,
    ): String =
        if (alwaysOn) {
            "Connected as $username · Beta · Always on without a Bandcamp username"
        } else {
            "Connected as $username · Beta"
        }

    /**
     * The when has no else branch, so every error case needs its own message here for this to
     * compile.
     */
    fun errorText(error: BandcampFullAccessConnectError): String =
        when (error) {
            BandcampFullAccessConnectError.Rejected ->
                "Bandcamp didn’t accept that username and password. Generate a new pair and try again."
            BandcampFullAccessConnectError.Unavailable ->
                "Couldn’t reach Bandcamp. Try again in a moment."
            BandcampFullAccessConnectError.IdentityMismatch ->
                "That sign-in is a different Bandcamp account than your profile."
        }
}
