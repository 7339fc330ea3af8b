package com.velnoro.p3.data.room.entities

/** One connected source: a folder, a device, a streaming account, a music server or an import. */
data class SourceInstanceEntity(
    val id: Long = 0,
    /** The SourceType's name. */
    val type: String,
    val name: String = "",
    /** A folder path, a file path, a server address or a web platform, where the source has one. */
    val location: String? = null,
    /** The user name at a music server. */
    val accountId: String? = null,
    /** The lists given to each new track of a file source, one id a line. */
    val defaultTagIds: String = "",
    /** The key that names this source in the cloud library; null until it has one. */
    val syncKey: String? = null,
    /** The SourceStatus's name. */
    val status: String = "Active",
    val createdAt: Long = 0,
    val lastSyncedAt: Long? = null,
    val importedTracks: Int? = null,
    val importedPlaylists: Int? = null,
)
