package com.velnoro.p3.data.room.entities

/** A folder of lists at a source; [kind] is the LibraryFolderKind's name. */
data class LibraryFolderEntity(
    val id: Long = 0,
    val sourceId: Long,
    val idAtSource: String,
    val name: String,
    val kind: String,
    val parentFolderIdAtSource: String? = null,
    val position: Int = 0,
)
