/*
 * Sorts tags into presentation kinds and turns those kinds into icon keys and labels. A tag's kind
 * comes from the liked-songs rule first, then from its platform list kind, and can be swapped for
 * Hidden on request. The tag predicates combine LibraryTagRules, LibraryFolderResolver and
 * capability flags, and tangleCardListTypeOf builds on isPlaylistOrTag to pick a card type.
 */
package com.velnoro.p3.ui.tags

import com.velnoro.p3.domain.core.LibraryFolderKind
import com.velnoro.p3.domain.core.ListIconKey
import com.velnoro.p3.domain.core.PlatformListKind
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.folders.LibraryFolderResolver
import com.velnoro.p3.domain.library.LibraryTagRules
import com.velnoro.p3.ui.designsystem.components.TangleCardListType

/**
 * Usb, ExternalHarddrive, Hidden and null have no icon of their own and fall back to the
 * collection icon, like Purchased.
 */
fun ListPresentationKind?.toIconKey(): ListIconKey = when (this) {
    ListPresentationKind.Playlist -> ListIconKey.Playlist
    ListPresentationKind.Tag -> ListIconKey.Tag
    ListPresentationKind.Purchased -> ListIconKey.Collection
    ListPresentationKind.Liked -> ListIconKey.Liked
    ListPresentationKind.Wishlist -> ListIconKey.Wishlist
    ListPresentationKind.Folder -> ListIconKey.Folder
    else -> ListIconKey.Collection
}

/**
 * The explicit null group and any unlisted kind both give null, so an unlisted kind gets no
 * presentation kind.
 */
fun PlatformListKind.toPresentationKind(): ListPresentationKind? = when (this) {
    PlatformListKinds.Playlist,
    PlatformListKinds.SpotifyPlaylist,
    PlatformListKinds.SpotifyDiscoverWeekly,
    PlatformListKinds.LatestSpotifyAlbum,
    PlatformListKinds.TidalPlaylist,
    PlatformListKinds.TidalMixes,
    PlatformListKinds.YouTubePlaylists,
    PlatformListKinds.YouTubeMixes,
    PlatformListKinds.SoundCloudPlaylist,
    PlatformListKinds.SoundCloudStations,
    PlatformListKinds.AppleMusicPlaylist,
    PlatformListKinds.RekordboxPlaylist,
    PlatformListKinds.ITunesPlaylist -> ListPresentationKind.Playlist

    PlatformListKinds.Tag,
    PlatformListKinds.FileTag -> ListPresentationKind.Tag

    PlatformListKinds.BandcampPurchased,
    PlatformListKinds.DiscogsCollection,
    PlatformListKinds.AppleMusicPurchased -> ListPresentationKind.Purchased

    PlatformListKinds.BandcampFan,
    PlatformListKinds.DiscogsWants -> ListPresentationKind.Wishlist

    PlatformListKinds.LikedSongs,
    PlatformListKinds.SpotifyLikedTracks,
    PlatformListKinds.SpotifyCsvLikedTracks,
    PlatformListKinds.TidalFavorites,
    PlatformListKinds.YouTubeLiked,
    PlatformListKinds.SoundCloudLikes,
    PlatformListKinds.AppleMusicLoved -> ListPresentationKind.Liked

    PlatformListKinds.Folder -> ListPresentationKind.Folder
    PlatformListKinds.DiscogsCurrentShop,
    PlatformListKinds.DiscogsFromLabels,
    PlatformListKinds.ITunesLibrary,
    PlatformListKinds.RekordboxHistory,
    PlatformListKinds.SoundCloudReposts -> null

    else -> null
}

/**
 * The liked-songs rule wins over the platform kind, so such a tag is Liked even if its kind maps
 * elsewhere or to null.
 */
fun Tag.presentationKind(): ListPresentationKind? =
    if (LibraryTagRules.isLikedSongs(this)) ListPresentationKind.Liked
    else platformListKind.toPresentationKind()

/**
 * Hidden replaces the base kind only when isHidden is true and LibraryTagRules also marks the tag
 * hidden; a tag with no base kind stays null.
 */
fun Tag.presentationKindWithHidden(isHidden: Boolean): ListPresentationKind? =
    presentationKind()?.let { base ->
        if (isHidden && LibraryTagRules.isHidden(this)) ListPresentationKind.Hidden else base
    }

fun Tag.folderKind(): LibraryFolderKind? =
    LibraryFolderResolver.resolve(source.source, platformListKind)?.folderKind()

fun Tag.isInFolderKind(kind: LibraryFolderKind): Boolean =
    folderKind() == kind

fun Tag.isLibraryTag(): Boolean = LibraryTagRules.isLibraryTag(this)

/**
 * Calls isLibraryTag with false, unlike isLibraryTag(), and drops tags presented as folders.
 */
fun Tag.isLibraryListNotFolder(): Boolean =
    LibraryTagRules.isLibraryTag(this, false) && presentationKind() != ListPresentationKind.Folder

/**
 * Liked-songs tags never pass, because presentationKind reports them as Liked.
 */
fun Tag.isPlaylistOrTag(): Boolean =
    isLibraryTag() && (presentationKind() == ListPresentationKind.Playlist || presentationKind() == ListPresentationKind.Tag)

/**
 * All three must hold: library tag, the tag's get-tracks capability, and track loading supported
 * by its source.
 */
fun Tag.canLoadTracks(): Boolean =
    isLibraryTag() &&
        capabilities.canGetTracks &&
        LibraryFolderResolver.supportsTrackLoading(source.source)

/**
 * Has no else branch, so it must cover every kind plus null to compile.
 */
fun ListPresentationKind?.displayName(): String = when (this) {
    ListPresentationKind.Playlist -> "Playlist"
    ListPresentationKind.Tag -> "Tag"
    ListPresentationKind.Purchased -> "Collection"
    ListPresentationKind.Liked -> "Liked songs"
    ListPresentationKind.Wishlist -> "Wishlist"
    ListPresentationKind.Folder -> "Folder"
    ListPresentationKind.Usb -> "USB"
    ListPresentationKind.ExternalHarddrive -> "External hard drive"
    ListPresentationKind.Hidden -> "Hidden list"
    null -> "List"
}

/**
 * For example, Liked gives "Combined liked songs".
 */
fun ListPresentationKind.combinedLabel(): String =
    "Combined ${displayName().lowercase()}"

fun combinedListsLabel(count: Int): String =
    "Combined lists ($count)"

/**
 * LinkedPlaylist reads "Combined playlist" and LinkedTag "Combined tag".
 */
fun TangleCardListType.label(): String = when (this) {
    TangleCardListType.Playlist -> "Playlist"
    TangleCardListType.Tag -> "Tag"
    TangleCardListType.LinkedPlaylist -> ListPresentationKind.Playlist.combinedLabel()
    TangleCardListType.LinkedTag -> ListPresentationKind.Tag.combinedLabel()
}

/**
 * Order matters: a link group with ordering is LinkedPlaylist, a link group alone LinkedTag,
 * ordering alone Playlist, neither Tag.
 */
fun Tag.tangleCardListTypeOf(): TangleCardListType? =
    if (!isPlaylistOrTag()) null
    else if (capabilities.hasOrder && linkGroupId != null) TangleCardListType.LinkedPlaylist
    else if (linkGroupId != null) TangleCardListType.LinkedTag
    else if (capabilities.hasOrder) TangleCardListType.Playlist
    else TangleCardListType.Tag
