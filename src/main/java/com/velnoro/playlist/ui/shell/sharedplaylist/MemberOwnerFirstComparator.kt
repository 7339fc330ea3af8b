/*
 * Orders shared playlist members so that owners come first.
 */
package com.velnoro.playlist.ui.shell.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistMember
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRole

class MemberOwnerFirstComparator : Comparator<SharedPlaylistMember> {
    /**
     * The arguments are swapped: with an owner as a and a non-owner as b, this is
     * compareValues(false, true), which is negative, so a sorts first. Members with matching owner
     * status return 0.
     */
    override fun compare(a: SharedPlaylistMember, b: SharedPlaylistMember): Int =
        compareValues(b.role == SharedPlaylistRole.OWNER, a.role == SharedPlaylistRole.OWNER)
}
