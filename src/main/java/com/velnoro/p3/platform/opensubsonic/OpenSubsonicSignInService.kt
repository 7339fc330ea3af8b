/*
 * Stand-in for a Funkwhale pod's browser sign-in (OAuth), which is not rebuilt here: no
 * authorization code ever arrives, so a sign-in that reaches this service doesn't finish and the
 * user pastes an access token instead.
 */
package com.velnoro.p3.platform.opensubsonic

import com.velnoro.app.openInBrowser

class OpenSubsonicSignInService {
    fun openInBrowser(url: String) = com.velnoro.app.openInBrowser(url)

    /** The code the pod sends to [redirectUri] after the user signs in on [authorizationUrl]; null: none arrives. */
    suspend fun awaitAuthorizationCode(authorizationUrl: String, redirectUri: String): String? = null

    fun cancel() = Unit
}
