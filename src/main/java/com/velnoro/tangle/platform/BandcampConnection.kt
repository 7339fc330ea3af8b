package com.velnoro.tangle.platform

/** Where the full-access sign-in to Bandcamp stands. */
sealed interface BandcampAuthState {
    data object Disconnected : BandcampAuthState

    /** Signed in as the Bandcamp fan [profile]. */
    data class Connected(val profile: String) : BandcampAuthState
}

/** Connecting a Bandcamp profile failed: the profile could not be reached or read. */
class BandcampConnectException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Why a Bandcamp profile did not connect. */
enum class BandcampProfileConnectError {
    UserNotFound,
    NotYourAccount;

    companion object {
        /** A profile that could not be reached or read counts as not found. */
        val CONNECT_ERROR = UserNotFound

        /** Any other failure is worded as not found too: the profile did not connect. */
        val GENERAL_ERROR = UserNotFound
    }
}

/** Why the full-access sign-in to Bandcamp failed. */
enum class BandcampFullAccessConnectError {
    Rejected,
    Unavailable,
    IdentityMismatch,
}
