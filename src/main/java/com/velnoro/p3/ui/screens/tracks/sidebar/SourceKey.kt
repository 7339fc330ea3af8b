package com.velnoro.p3.ui.screens.tracks.sidebar

import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.stableId
import com.velnoro.p3.ui.tags.ListPresentationKind
import com.velnoro.p3.ui.tags.presentationKindWithHidden

/**
 * Identity of one row in the library sidebar: either a [LibraryFolder] or a [Tag].
 */
sealed interface SourceKey {

    /** The row's display label. */
    val primaryLabel: String

    /** Weight of the row's kind; always 0 for folders. */
    val sortWeight: Int

    /** Identifier of the row. */
    val stableId: String

    /**
     * Equality and hashing come from folder alone; the derived properties follow from it.
     */
    data class FolderKey(val folder: LibraryFolder) : SourceKey {
        /**
         * Computed once at construction, so the label never changes for this key.
         */
        override val primaryLabel: String = SidebarBuilder.folderLabel(folder)
        override val sortWeight: Int = 0
        /**
         * The folder's idAtSource, so two folders sharing that id share a stableId.
         */
        override val stableId: String = folder.idAtSource

        override fun toString(): String = "Folder(value=$folder)"
    }

    /**
     * Equality depends only on tag.
     */
    data class UserTagKey(val tag: Tag) : SourceKey {
        override val primaryLabel: String = tag.name

        // 1 for tags, 2 for playlists, 3 for hidden lists, 4 for any other or no kind.
        override val sortWeight: Int = 1 + when (tag.presentationKindWithHidden(true)) {
            ListPresentationKind.Tag -> 0
            ListPresentationKind.Playlist -> 1
            ListPresentationKind.Hidden -> 2
            else -> 3
        }
        override val stableId: String = tag.stableId

        /**
         * Prints as List rather than UserTagKey.
         */
        override fun toString(): String = "List(value=$tag)"
    }
}
