package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

/** One member of a shared list; a [collaborator] may edit it. */
@Serializable
data class SharedPlaylistMember(
    val name: String? = null,
    val role: SharedPlaylistRole,
    val collaborator: Boolean = false,
)
