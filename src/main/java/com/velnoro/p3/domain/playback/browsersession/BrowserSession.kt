package com.velnoro.p3.domain.playback.browsersession

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The music services whose web sign-in the user brought over from a browser ("spotify",
 * "tidal"): their embedded players play whole tracks signed in, instead of previews.
 */
class BrowserSession {
    private val signedIn = MutableStateFlow<Set<String>>(emptySet())

    fun isAvailable(service: String): Boolean = service.lowercase() in signedIn.value

    /** The services with a session, as the browser-session import last found them. */
    fun update(services: Set<String>) {
        signedIn.value = services.map { it.lowercase() }.toSet()
    }

    /** The service's page reported its sign-in gone. */
    fun signOut(service: String) {
        signedIn.value = signedIn.value - service.lowercase()
    }
}
