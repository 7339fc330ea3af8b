package com.velnoro.p3.api.sharedplaylist

import java.net.URI

/**
 * The invite links that open a shared playlist: `https://links.example/join/<token>`, as the join
 * sheet asks for them. The program is started or handed one of these as a deep link.
 */
object SharedPlaylistLinks {
    private const val HOST = "links.example"
    private const val JOIN_PATH = "/join/"

    /** True when [link] is an invite link: http(s), the links host, and a token after /join/. */
    fun isSharedPlaylistLink(link: String): Boolean {
        val uri = runCatching { URI(link.trim()) }.getOrNull() ?: return false
        if (uri.scheme?.lowercase() != "https" && uri.scheme?.lowercase() != "http") return false
        if (!uri.host.equals(HOST, ignoreCase = true)) return false
        val path = uri.path.orEmpty()
        if (!path.startsWith(JOIN_PATH)) return false
        val token = path.removePrefix(JOIN_PATH).trimEnd('/')
        return token.isNotEmpty() && '/' !in token
    }
}
