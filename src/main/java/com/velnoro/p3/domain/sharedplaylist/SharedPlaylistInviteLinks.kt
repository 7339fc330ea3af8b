package com.velnoro.p3.domain.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistInviteUrl
import com.velnoro.p3.domain.links.PendingLinkRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The invite links waiting to be shown: the link the program was opened with (the app link
 * router hands it to [links]) or one the user pasted, read as its token until it is consumed.
 */
class SharedPlaylistInviteLinks(private val links: PendingLinkRepository) {
    /** The token of the pending link while it is an invite link, else null. */
    val pendingToken: Flow<String?> = links.pendingLink.map { link -> link?.let(SharedPlaylistInviteUrl::tokenOf) }

    /** Takes [link] as the pending invite; false when it is no invite link. */
    fun offer(link: String): Boolean {
        if (SharedPlaylistInviteUrl.tokenOf(link) == null) return false
        links.offer(link.trim())
        return true
    }

    /** Drops the pending link when it is the invite with [token]. */
    fun consume(token: String) {
        val link = links.pendingLink.value ?: return
        if (SharedPlaylistInviteUrl.tokenOf(link) == token) links.consume(link)
    }
}
