package com.velnoro.p3.domain.core

/** The kind of a list at its platform, such as a plain playlist or a service's liked tracks; see [PlatformListKinds]. */
typealias PlatformListKind = String

/** The list kinds that sources report, grouped by how the app presents them. */
object PlatformListKinds {
    // Playlists.
    const val Playlist: PlatformListKind = "playlist"
    const val SpotifyPlaylist: PlatformListKind = "spotify_playlist"
    const val SpotifyDiscoverWeekly: PlatformListKind = "spotify_discover_weekly"
    // A Spotify CSV import's playlists (the CSV page lists them with its liked tracks).
    const val LatestSpotifyAlbum: PlatformListKind = "spotify_latest_album"
    const val TidalPlaylist: PlatformListKind = "tidal_playlist"
    const val TidalMixes: PlatformListKind = "tidal_mixes"
    const val YouTubePlaylists: PlatformListKind = "youtube_playlist"
    const val YouTubeMixes: PlatformListKind = "youtube_mixes"
    const val SoundCloudPlaylist: PlatformListKind = "soundcloud_playlist"
    const val SoundCloudStations: PlatformListKind = "soundcloud_stations"
    const val AppleMusicPlaylist: PlatformListKind = "apple_music_playlist"
    const val RekordboxPlaylist: PlatformListKind = "rekordbox_playlist"
    const val ITunesPlaylist: PlatformListKind = "itunes_playlist"

    // Tags.
    const val Tag: PlatformListKind = "tag"
    const val FileTag: PlatformListKind = "file_tag"

    // Purchases and collections.
    const val BandcampPurchased: PlatformListKind = "bandcamp_purchased"
    const val DiscogsCollection: PlatformListKind = "discogs_collection"
    const val AppleMusicPurchased: PlatformListKind = "apple_music_purchased"

    // Wishlists.
    const val BandcampFan: PlatformListKind = "bandcamp_wishlist"
    const val DiscogsWants: PlatformListKind = "discogs_wants"

    // Liked tracks.
    const val LikedSongs: PlatformListKind = "liked"
    const val SpotifyLikedTracks: PlatformListKind = "spotify_liked_tracks"
    const val SpotifyCsvLikedTracks: PlatformListKind = "spotify_csv_liked_tracks"
    const val TidalFavorites: PlatformListKind = "tidal_favorites"
    const val YouTubeLiked: PlatformListKind = "youtube_liked"
    const val SoundCloudLikes: PlatformListKind = "soundcloud_likes"
    const val AppleMusicLoved: PlatformListKind = "apple_music_loved"

    const val Folder: PlatformListKind = "folder"

    // Other lists.
    const val DiscogsCurrentShop: PlatformListKind = "discogs_shop"
    const val DiscogsFromLabels: PlatformListKind = "discogs_from_labels"
    const val ITunesLibrary: PlatformListKind = "itunes_library"
    const val RekordboxHistory: PlatformListKind = "rekordbox_history"
    const val SoundCloudReposts: PlatformListKind = "soundcloud_reposts"

    const val BANDCAMP_COLLECTION: PlatformListKind = BandcampPurchased
    const val ITUNES_LIBRARY: PlatformListKind = ITunesLibrary

    fun purchased(): PlatformListKind = BandcampPurchased

    object PlatformListKindDefaults {
        fun playlist(): PlatformListKind = Playlist

        fun collection(): PlatformListKind = ITunesLibrary
    }

    /** Names that a platform gives its own lists, whatever name the list was stored under. */
    internal val fixedNames: Map<PlatformListKind, String> = mapOf(
        SpotifyDiscoverWeekly to "Discover Weekly",
        TidalMixes to "My Mix",
        YouTubeMixes to "My Mix",
        SoundCloudStations to "Stations",
        BandcampPurchased to "Purchases",
        DiscogsCollection to "Collection",
        AppleMusicPurchased to "Purchased",
        BandcampFan to "Wishlist",
        DiscogsWants to "Wantlist",
        SpotifyLikedTracks to "Liked Songs",
        SpotifyCsvLikedTracks to "Liked Songs",
        TidalFavorites to "Favorites",
        YouTubeLiked to "Liked music",
        SoundCloudLikes to "Likes",
        AppleMusicLoved to "Loved",
        DiscogsCurrentShop to "In the shop",
        DiscogsFromLabels to "From your labels",
        RekordboxHistory to "History",
        SoundCloudReposts to "Reposts",
    )
}

/** The name to show for a list of this kind: a platform's own lists keep their platform name. */
fun PlatformListKind.nameOf(name: String): String = PlatformListKinds.fixedNames[this] ?: name

object DisplayNames {
    fun listDisplayName(kind: PlatformListKind, name: String): String = kind.nameOf(name)

    fun scopedName(kind: PlatformListKind, name: String): String = kind.nameOf(name)

    fun forReadOnlyTagOrPlaylist(kind: PlatformListKind, name: String): String = kind.nameOf(name)
}

/** The icons of lists; several presentations share one. */
enum class ListIconKey {
    PLAYLIST,
    GENRE,
    FOLDER,
    HEART,
    BOOKMARK,
    ALBUM,
    ;

    companion object {
        val Playlist get() = PLAYLIST
        val Tag get() = GENRE
        val Folder get() = FOLDER
        val Liked get() = HEART
        val Favorites get() = HEART
        val Wishlist get() = BOOKMARK
        val Bookmarks get() = BOOKMARK
        val Collection get() = ALBUM
    }
}
