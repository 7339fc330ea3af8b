package com.velnoro.p3.domain.guest

import com.velnoro.p3.domain.links.PendingLinkRepository
import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The host link the program was opened with (`tangle://guest/<code>`: a host shares their
 * collection with a guest), read from the pending links until it is consumed.
 */
class HostRepository(private val links: PendingLinkRepository) {
    /** The pending link while it is a host link, else null. */
    val hostUrl: Flow<String?> = links.pendingLink.map { link -> link?.takeIf { codeOf(it) != null } }

    fun consume(url: String) = links.consume(url)

    companion object {
        /** The collection's code in [link], or null when it is no host link. */
        fun codeOf(link: String): String? {
            val uri = runCatching { URI(link.trim()) }.getOrNull() ?: return null
            if (uri.scheme?.lowercase() !in setOf("tangle", "tangle-dev") || uri.host != "guest") return null
            return uri.path.orEmpty().trim('/').takeIf { it.isNotEmpty() && '/' !in it }
        }
    }
}
