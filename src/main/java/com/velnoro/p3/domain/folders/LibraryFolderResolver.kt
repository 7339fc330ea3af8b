package com.velnoro.p3.domain.folders

import com.velnoro.p3.domain.core.LibraryFolderKind
import com.velnoro.p3.domain.core.PlatformListKind
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.Source

/** Which sources keep their lists in folders, and what the app can do with their lists. */
object LibraryFolderResolver {
    /** The folders that lists of [kind] at a source sit in. */
    data class FolderSupport(val kind: LibraryFolderKind) {
        fun folderKind(): LibraryFolderKind = kind
    }

    /** Rekordbox and iTunes keep playlists in folders, and Rekordbox its tags in categories. */
    fun resolve(source: Source, kind: PlatformListKind): FolderSupport? = when {
        source is Source.Rekordbox && (kind == PlatformListKinds.Tag || kind == PlatformListKinds.FileTag) -> FolderSupport(LibraryFolderKind.TagCategory)
        source is Source.Rekordbox || source is Source.ITunes -> FolderSupport(LibraryFolderKind.Playlist)
        else -> null
    }

    /** The app can load the tracks of the source's lists (a vinyl collection or a web page has none). */
    fun supportsTrackLoading(source: Source): Boolean = source !is Source.Vinyl && source !is Source.Web

    /** The source's lists can be browsed folder by folder. */
    fun isBrowsable(source: Source): Boolean = source is Source.Rekordbox || source is Source.ITunes || source is Source.OpenSubsonic

    /** The app may change the source's playlists. */
    fun canEditPlaylists(source: Source): Boolean = source !is Source.ITunes && source !is Source.Vinyl && source !is Source.Web
}
