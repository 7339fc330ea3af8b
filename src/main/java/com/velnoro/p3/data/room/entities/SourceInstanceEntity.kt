package com.velnoro.p3.data.room.entities

/** One connected source: a folder, a device, a streaming account or an import. */
data class SourceInstanceEntity(
    val id: Long = 0,
    /** The SourceType's name. */
    val type: String,
    val name: String = "",
    /** A folder path, a device path or a server address, where the source has one. */
    val location: String? = null,
    val accountId: String? = null,
    /** The key that names this source in the cloud library; null until it has one. */
    val syncKey: String? = null,
    val enabled: Boolean = true,
    val createdAt: Long = 0,
    val lastSyncedAt: Long? = null,
)
