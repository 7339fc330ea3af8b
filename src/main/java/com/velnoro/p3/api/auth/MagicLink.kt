package com.velnoro.p3.api.auth

enum class MagicLinkPollStatus { PENDING, EXPIRED, SUCCESS }

/** Where an emailed sign-in link stands; once opened, the session it signs in with. */
data class MagicLinkPollResponse(
    val status: MagicLinkPollStatus,
    val userId: String? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val membershipPending: Boolean = false,
)

/** What a username is compared and claimed as. */
object UsernameRules {
    /** Without surrounding spaces or a leading @, in lower case. */
    fun normalize(input: String): String = input.trim().removePrefix("@").lowercase()
}
