package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.ui.shell.settings.BandcampFullAccessMessages
import com.velnoro.tangle.platform.BandcampFullAccessConnectError

/** The wording of the Bandcamp Subsonic sign-in section. */
object BandcampFullAccessCopy {
    fun connectErrorText(error: BandcampFullAccessConnectError): String = BandcampFullAccessMessages.errorText(error)

    /** Under the collection switch: whose collection it reads, and why it can't be turned off while locked. */
    fun subsonicCollectionSubtitle(username: String, locked: Boolean): String =
        if (locked) {
            "Always on for $username: there is no Bandcamp username to read the website with."
        } else {
            "Reads the collection of $username."
        }
}
