package com.velnoro.p3.platform.youtube.api

import com.velnoro.p3.platform.oauth.ServiceAuth

/** The YouTube Music sign-in (a stand-in, see ServiceAuth). */
class YouTubeAuth : ServiceAuth("youtube") {
    suspend fun disconnect() = signOut()
}

// The same sign-in under the names other callers use.
typealias YoutubeAuth = YouTubeAuth
typealias YouTubeAccount = YouTubeAuth
