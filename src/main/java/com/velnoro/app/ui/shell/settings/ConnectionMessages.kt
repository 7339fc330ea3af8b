package com.velnoro.app.ui.shell.settings

import com.velnoro.tangle.platform.BandcampProfileConnectError

/**
 * The wording of the Bandcamp connect outcomes, kept in one place.
 */
object ConnectionMessages {

    /** The line shown once a Bandcamp profile is connected. */
    fun connectedText(username: String): String =
        "Connected to bandcamp.com/$username."

    /** The ending of a failed connect attempt, in plain language. */
    fun errorText(error: BandcampProfileConnectError): String = when (error) {
        // The when has no else branch, so a new BandcampProfileConnectError value fails
        // compilation here until it gets its own wording.
        BandcampProfileConnectError.UserNotFound ->
            "We couldn’t find that profile."
        // This case means the profile exists but belongs to another account, which is why its
        // wording differs from the not-found case.
        BandcampProfileConnectError.NotYourAccount ->
            "That profile is a different Bandcamp account than your Subsonic sign-in."
    }
}
