package com.velnoro.p3.platform.applemusic.auth

import com.velnoro.p3.platform.oauth.ServiceAuth
import com.velnoro.tangle.platform.OperatingSystem

/** The Apple Music sign-in (a stand-in, see ServiceAuth). */
class AppleMusicAuth : ServiceAuth("applemusic") {
    /** Whether the sign-in is the system's own prompt (macOS) rather than a page in the app. */
    fun connectConfig(): Boolean = OperatingSystem.current() == OperatingSystem.MACOS

    /** Apple Music can be signed in to on every desktop here. */
    fun isLocked(): Boolean = false

    suspend fun clearSession() = signOut()

    suspend fun disconnect() = signOut()
}
