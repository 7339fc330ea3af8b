package com.velnoro.p3.domain.playback.browsersession

/** A browser profile whose sign-ins can be read: [id] is its cookie file, [name] the browser and profile. */
data class BrowserProfile(val id: String, val name: String)

/** The steps of importing a streaming service's sign-in from a browser profile. */
sealed interface BrowserSessionImportStep {
    /** Pick the profile to read; [profiles] is empty when no browser profile was found. */
    data class ChooseProfile(val profiles: List<BrowserProfile>, val selected: String? = null) : BrowserSessionImportStep

    /** Pick the signed-in hosts of [profile] to bring over; [expanded] lists each host, not only its service. */
    data class ChooseHosts(
        val profile: BrowserProfile,
        val hosts: List<String>,
        val selected: Set<String>,
        val expanded: Boolean = false,
    ) : BrowserSessionImportStep

    /** The sign-ins of [services] were brought over. */
    data class Done(val services: List<String>) : BrowserSessionImportStep

    /** A step failed with [message]; [retry] is the step to go back to. */
    data class Failed(val message: String, val retry: BrowserSessionImportStep) : BrowserSessionImportStep
}
