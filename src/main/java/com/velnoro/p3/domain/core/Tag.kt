package com.velnoro.p3.domain.core

/**
 * A list in the library: a playlist or a tag, from one [Source]. Its identity is its [source]
 * (which source, which id at that source, and whether a change is pending there).
 */
data class Tag(
    val source: TagSource,
    val name: String,
    val type: TagType,
    /** Lists combined into one share this id: their link group's number, as text. */
    val linkGroupId: String? = null,
    val platformListKind: PlatformListKind = PlatformListKinds.PlatformListKindDefaults.playlist(),
    val capabilities: TagCapabilities = TagCapabilities(),
    /** The id at the source of the folder that holds this list, if any. */
    val parentFolderIdAtSource: String? = null,
) {
    /** The list's id at its source. */
    val id: String get() = source.id

    /** Copies of one list (the same source and id) share this key, whatever their name. */
    val associationKey: String get() = TagKeys.keyOf(source)

    fun copy(source: TagSource = this.source, label: String): Tag = copy(source = source, name = label)
}

enum class TagType { Tag, Playlist }

/** What a source lets the app do with one of its lists. */
data class TagCapabilities(
    val canGetTracks: Boolean = true,
    val canAddTracks: Boolean = false,
    val canRemoveTracks: Boolean = false,
    val canReorder: Boolean = false,
    /** The list keeps its tracks in an order (a playlist rather than a tag). */
    val hasOrder: Boolean = false,
    val canRenameAtSource: Boolean = false,
    val canDeleteAtSource: Boolean = false,
    /** The source lets its tracks be downloaded (for example Bandcamp purchases). */
    val downloads: Boolean = false,
)

/**
 * Where a list lives, and whether a change to it is waiting to be written to its source: a list
 * made, renamed or deleted in the app stays pending until the next sync.
 */
sealed class TagSource {
    abstract val source: Source
    abstract val id: String
    abstract val metadata: List<Metadata>

    data class Active(override val source: Source, override val id: String, override val metadata: List<Metadata> = emptyList()) : TagSource()

    data class PendingCreation(override val source: Source, override val id: String, override val metadata: List<Metadata> = emptyList()) : TagSource()

    /** [newKey] is the list's name before the rename, so undoing the rename restores it. */
    data class PendingRename(
        override val source: Source,
        override val id: String,
        val newName: String,
        val newKey: String?,
        override val metadata: List<Metadata> = emptyList(),
    ) : TagSource() {
        val previousName: String? get() = newKey
    }

    data class PendingDeletion(override val source: Source, override val id: String, override val metadata: List<Metadata> = emptyList()) : TagSource()
}

/**
 * Keys of lists: "<source type>:<source id>:<list id>", the same for every pending state of one
 * list, so a list keeps its key while it is renamed or deleted.
 */
object TagKeys {
    fun keyOf(source: TagSource): String = "${source.source.type.name}:${source.source.id}:${source.id}"

    fun keyOf(tag: Tag): String = keyOf(tag.source)

    fun key(tag: Tag): String = keyOf(tag)

    fun keyFor(tag: Tag): String = keyOf(tag)

    fun forTag(tag: Tag): String = keyOf(tag)

    fun sortKey(tag: Tag): String = keyOf(tag)

    /** The key of a list's row under its source in the sidebar. */
    fun childKey(tag: Tag): String = "source-child:${if (tag.type == TagType.Playlist) "playlist" else "tag"}:${keyOf(tag)}"

    fun playlistIdOf(tag: Tag): String = tag.id

    /** [tag] and the lists of [tags] combined with it (one link group), [tag] first. */
    fun siblingGroup(tag: Tag, tags: List<Tag>): Group =
        Group(listOf(tag) + tags.filter { tag.linkGroupId != null && it.linkGroupId == tag.linkGroupId && keyOf(it) != keyOf(tag) })

    data class Group(val members: List<Tag>) {
        fun tags(): List<Tag> = members
    }
}
