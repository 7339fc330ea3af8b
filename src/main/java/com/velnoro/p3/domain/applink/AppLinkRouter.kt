package com.velnoro.p3.domain.applink

import com.velnoro.p3.domain.links.PendingLinkRepository
import java.net.URI

/** Hands the links the program is opened with (invites, access codes) to the screen that shows them. */
class AppLinkRouter(private val pendingLinks: PendingLinkRepository) {
    /** True when [uri] is a link with a scheme and was handed on. */
    fun offer(uri: String): Boolean {
        val scheme = runCatching { URI(uri.trim()).scheme }.getOrNull() ?: return false
        if (scheme.isBlank()) return false
        pendingLinks.offer(uri.trim())
        return true
    }
}
