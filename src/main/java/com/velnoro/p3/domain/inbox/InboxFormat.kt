package com.velnoro.p3.domain.inbox

import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.p3.api.inbox.InboxFeedLookup
import com.velnoro.p3.api.inbox.InboxFollow
import com.velnoro.p3.api.inbox.InboxFollowRequest
import com.velnoro.p3.api.inbox.InboxHandle
import kotlinx.coroutines.flow.StateFlow

/**
 * The Chorus feed: what the user follows and what arrived from it, kept on the program's server.
 * Each change is sent to the server and answers whether it was saved (true) or why not (a failed
 * Result whose error is a PlatformException with the server's code).
 */
interface InboxFormat {
    fun state(): StateFlow<InboxItem>

    /** Loads the feed from the server again, in the background. */
    fun refresh()

    fun findEntry(id: String): InboxEntry?

    /** The library tracks that an entry matched. */
    suspend fun followIds(id: String): List<Long>

    /** Sets an entry's state: "new", "kept" or "dismissed". */
    suspend fun setStatus(id: String, status: String): Boolean

    suspend fun saveAnnotation(id: String, text: String): Boolean

    /** Saves an entry's note in the background. */
    fun annotate(id: String, text: String)

    /** Checks every follow for new arrivals now. */
    suspend fun checkAllFollows(): Boolean

    suspend fun resolveFeed(input: String, wantFollowing: Boolean, authorisedOnly: Boolean): Result<InboxFeedLookup>

    suspend fun follow(request: InboxFollowRequest): Result<InboxFollow>

    suspend fun unfollow(id: String): Boolean

    /** Resumes ([following]) or pauses a follow. */
    suspend fun setFollowing(id: String, following: Boolean): Boolean

    suspend fun mute(id: String): Boolean = setFollowing(id, false)

    suspend fun unmute(id: String): Boolean = setFollowing(id, true)

    suspend fun claimHandle(handle: String): Result<InboxHandle>

    suspend fun disableHandle(): Boolean

    companion object {
        /** The name of a feed format. */
        fun label(format: String): String = FormatLabels.format(format)
    }
}
