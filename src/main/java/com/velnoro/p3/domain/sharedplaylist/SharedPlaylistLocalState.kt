package com.velnoro.p3.domain.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedListKind
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistMember
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRole
import com.velnoro.p3.domain.core.SourceType

/**
 * A shared list as this device knows it: the server's side (name, this account's [role], members,
 * links) and the library list that holds it here, as [ownerListRef] ("<source type>:<list id>") at
 * the source [localSourceId]; both null while no list here holds it.
 */
data class SharedPlaylistLocalState(
    val playlistId: String,
    val name: String,
    val kind: SharedListKind,
    val role: SharedPlaylistRole,
    val members: List<SharedPlaylistMember>,
    val inviteUrl: String,
    val collaborationUrl: String?,
    val collaborative: Boolean,
    val canEdit: Boolean,
    val ownerListRef: String?,
    val localSourceId: Long?,
)

/** The library list a shared list is held in, written "<source type>:<list id at the source>". */
object OwnerListRef {
    fun of(type: SourceType, idAtSource: String): String = "${type.name}:$idAtSource"

    fun parse(ref: String): Pair<SourceType, String>? {
        val type = SourceType.entries.firstOrNull { it.name == ref.substringBefore(':') } ?: return null
        return ref.substringAfter(':', "").takeIf { it.isNotEmpty() }?.let { type to it }
    }
}
