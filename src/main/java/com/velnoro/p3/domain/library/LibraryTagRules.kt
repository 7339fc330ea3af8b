package com.velnoro.p3.domain.library

import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.core.TagType

/**
 * Which lists the library shows and how. A list is hidden, or backed by a saved filter, when its
 * source metadata says so ("hidden" = "true", a "filter" entry).
 */
object LibraryTagRules {
    private val LIKED_KINDS = setOf(
        PlatformListKinds.LikedSongs, PlatformListKinds.SpotifyLikedTracks, PlatformListKinds.SpotifyCsvLikedTracks,
        PlatformListKinds.TidalFavorites, PlatformListKinds.YouTubeLiked, PlatformListKinds.SoundCloudLikes,
        PlatformListKinds.AppleMusicLoved,
    )

    fun isPlaylist(tag: Tag): Boolean = tag.type == TagType.Playlist

    fun isPlaylistTag(tag: Tag): Boolean = isPlaylist(tag)

    fun isHidden(tag: Tag): Boolean = tag.source.metadata.any { it.key == "hidden" && it.value == "true" }

    fun isFilterBacked(tag: Tag): Boolean = tag.source.metadata.any { it.key == "filter" }

    fun isLikedSongs(tag: Tag): Boolean = tag.platformListKind in LIKED_KINDS

    /** A list inside a folder of its source. */
    fun isChildListTag(tag: Tag): Boolean = tag.parentFolderIdAtSource != null

    /** A list the library holds: not one deleted and waiting for the sync; hidden ones count unless [includeHidden] is false. */
    fun isLibraryTag(tag: Tag, includeHidden: Boolean = true): Boolean =
        tag.source !is TagSource.PendingDeletion && (includeHidden || !isHidden(tag))

    fun isShown(tag: Tag, includeHidden: Boolean): Boolean = isLibraryTag(tag, includeHidden)

    fun matches(tag: Tag, showHidden: Boolean): Boolean = isShown(tag, showHidden)

    /** The library shows playlists as playlists; other lists show as tags. */
    fun isVisibleInLibrary(tag: Tag): Boolean = isPlaylist(tag) && !isHidden(tag)
}
