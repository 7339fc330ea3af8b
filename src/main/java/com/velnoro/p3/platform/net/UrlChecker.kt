package com.velnoro.p3.platform.net

import java.net.URI

/** Tells web addresses (http and https with a host) from file paths and other schemes. */
object UrlChecker {
    fun isRemote(value: String): Boolean {
        val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        return (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()
    }

    /** Artwork is fetched only from a web address. */
    fun isAllowed(url: String): Boolean = isRemote(url)
}
