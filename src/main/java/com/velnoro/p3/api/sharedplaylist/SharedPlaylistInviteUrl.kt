package com.velnoro.p3.api.sharedplaylist

import java.net.URI

/** The token of an invite link (`https://links.example/join/<token>`, see [SharedPlaylistLinks]). */
object SharedPlaylistInviteUrl {
    /** The token of [url], or null when it is no invite link. */
    fun tokenOf(url: String): String? =
        if (SharedPlaylistLinks.isSharedPlaylistLink(url)) URI(url.trim()).path.removePrefix("/join/").trimEnd('/') else null
}
