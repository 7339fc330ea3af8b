/*
 * Puts owners ahead of all other shared playlist members when sorting.
 */
package com.velnoro.playlist.ui.shell.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistMember
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRole

class MemberOwnerFirstOrderComparator : Comparator<SharedPlaylistMember> {
    /**
     * False sorts before true, so swapping a and b ranks owners first. Members with equal owner
     * status tie at 0, so a stable sort keeps their input order.
     */
    override fun compare(a: SharedPlaylistMember, b: SharedPlaylistMember): Int =
        compareValues(b.role == SharedPlaylistRole.OWNER, a.role == SharedPlaylistRole.OWNER)
}
