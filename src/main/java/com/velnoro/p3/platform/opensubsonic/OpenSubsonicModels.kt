package com.velnoro.p3.platform.opensubsonic

import com.velnoro.p3.domain.core.Source

/** What kind of server a music-server source is, as its ping reports it (the OpenSubsonic "type"). */
sealed interface OpenSubsonicProfile {
    /** The server software's name, as the server reports it. */
    val serverType: String?

    /** A server the user (or a friend) runs, such as Navidrome. */
    data class PersonalServer(override val serverType: String?) : OpenSubsonicProfile

    /** A Funkwhale pod: its own API tells the user's uploads apart from the rest of the library. */
    data object Funkwhale : OpenSubsonicProfile {
        override val serverType get() = "funkwhale"
    }

    /** The user's Bandcamp purchases, served by the program's own server; connected from the Bandcamp page. */
    data object Bandcamp : OpenSubsonicProfile {
        override val serverType get() = "bandcamp"
    }

    companion object {
        fun of(serverType: String?): OpenSubsonicProfile = when (serverType?.trim()?.lowercase()) {
            "funkwhale" -> Funkwhale
            "bandcamp" -> Bandcamp
            else -> PersonalServer(serverType?.takeIf { it.isNotBlank() })
        }
    }
}

/** A server found at [url] (its normalized address). */
data class OpenSubsonicServer(
    val url: String,
    val profile: OpenSubsonicProfile,
    val serverVersion: String? = null,
    val displayName: String? = null,
)

/** Why a server could not be looked up or signed in to; the page's texts tell each apart. */
enum class OpenSubsonicConnectError {
    /** Nothing answered at the address. */
    Exhausted,

    /** Something answered, but not a music server. */
    Unreachable,
    InvalidCredentials,

    /** The server takes no API keys (or tokens) for this account. */
    Unsupported,

    /** Funkwhale refused to list the user's uploads with the given access. */
    NoUserPermissions,

    /** Funkwhale refused the access token, or it is another account's. */
    InvalidToken,

    /** A Bandcamp server: its sign-in belongs to the Bandcamp page. */
    MintedFromPassword,
}

/** The access token of a Funkwhale account, from the browser sign-in or pasted by the user. */
data class OpenSubsonicCredentials(val accessToken: String) {
    companion object {
        fun fromApiToken(token: String): OpenSubsonicCredentials = OpenSubsonicCredentials(token.trim())
    }
}

/** Whose a server's track is, as the source track's "ownership" metadata says. */
enum class OpenSubsonicOwnership(val value: String) {
    /** The user's own file or upload. */
    Own("own"),

    /** A track of the server's library that someone else added. */
    Shared("shared"),
}

/** An account signed in on this device; [password] and [credentials] are what its requests are signed with. */
data class OpenSubsonicAccount(
    val serverUrl: String,
    val username: String,
    val password: String,
    val profile: OpenSubsonicProfile? = null,
    val ownsLibrary: Boolean? = null,
    val credentials: OpenSubsonicCredentials? = null,
) {
    val key: String get() = key(serverUrl, username)

    /** A Funkwhale account signed in without the access that lists its uploads. */
    val uploadsMissing: Boolean get() = profile == OpenSubsonicProfile.Funkwhale && credentials == null

    companion object {
        /** The same account on the same server gives the same key, whatever the case of the address. */
        fun key(serverUrl: String, username: String): String = "${serverUrl.trimEnd('/').lowercase()}|$username"

        fun keyFor(serverUrl: String, username: String): String = key(serverUrl, username)

        fun accountKey(serverUrl: String, username: String): String = key(serverUrl, username)
    }
}

sealed interface OpenSubsonicSignInResult {
    val source: Source.OpenSubsonic

    /** A new account, with its new source. */
    data class Added(override val source: Source.OpenSubsonic) : OpenSubsonicSignInResult

    /** An account that was already there, signed in again. */
    data class Updated(override val source: Source.OpenSubsonic) : OpenSubsonicSignInResult
}

enum class FunkwhaleSignInError {
    /** The pod offers no browser sign-in to this app: an access token must be pasted instead. */
    TokenRequired,
    Unreachable,
    Rejected,

    /** The pod signed in another account than the one being connected, so it can't be saved for it. */
    SaveFailed,
}

/** An app registered with a Funkwhale pod for the browser sign-in. */
data class FunkwhaleClient(val clientId: String, val clientSecret: String, val redirectUri: String)

/** A browser sign-in under way: the page the user signs in on, and where it sends the code. */
data class FunkwhaleSignInSession(val serverUrl: String, val client: FunkwhaleClient, val authorizationUrl: String)

/**
 * The track is on a music server whose account is signed in here ([signedInAccounts] holds their
 * keys; null while the accounts are not shown), so the server can stream it.
 */
fun isPlayableFromServer(track: com.velnoro.p3.domain.core.Track2, signedInAccounts: Set<String>?): Boolean {
    val keys = signedInAccounts ?: return false
    return track.sources.any { trackSource ->
        val server = trackSource.source as? Source.OpenSubsonic
        server != null && OpenSubsonicAccount.key(server.serverUrl, server.username) in keys
    }
}

/** The copy is on a music server whose account is not signed in here ([signedInAccounts]), so it is left out. */
fun isExcluded(track: com.velnoro.p3.domain.core.Track2, signedInAccounts: Set<String>?): Boolean =
    track.sources.any { it.source is Source.OpenSubsonic } && !isPlayableFromServer(track, signedInAccounts)
