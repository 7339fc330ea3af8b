package com.velnoro.p3.data.room.entities

/**
 * A list (tag or playlist) at one source. [state] is Active or the change waiting for the next
 * sync (PendingCreation, PendingRename, PendingDeletion).
 */
data class TagEntity(
    val id: Long = 0,
    val sourceId: Long,
    val idAtSource: String,
    val name: String,
    val type: String,
    val platformListKind: String,
    val linkGroupId: Long? = null,
    val state: String = "Active",
    val pendingName: String? = null,
    val previousName: String? = null,
    val parentFolderIdAtSource: String? = null,
    /** The capabilities as a JSON object; blank for the defaults. */
    val capabilities: String = "",
    /** The source's own keys and values, as a JSON object. */
    val metadata: String = "",
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)
