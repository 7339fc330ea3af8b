package com.velnoro.p3.platform.soundcloud.auth

import com.velnoro.p3.platform.oauth.ServiceAuth

/** The SoundCloud sign-in (a stand-in, see ServiceAuth). */
class SoundcloudAuthManager : ServiceAuth("soundcloud") {
    suspend fun disconnect() = signOut()
}
