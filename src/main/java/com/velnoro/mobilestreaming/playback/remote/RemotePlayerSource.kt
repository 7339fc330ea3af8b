package com.velnoro.mobilestreaming.playback.remote

/**
 * A track source that a remote player document can host, with the document asset and
 * query parameter it uses.
 */
sealed class RemotePlayerSource(
    /** The track identifier to play. */
    val id: String,
    /** The query parameter that carries [id] to the hosted document. */
    val idParam: String,
    /** The document asset to serve, e.g. "files/mobile/remote_youtube.html". */
    val resourcePath: String,
    /** Set for a signed-in service; null otherwise. */
    val webPlayerServiceId: String? = null,
) {
    /**
     * Query parameter "v" with a packaged asset; no signed-in service.
     */
    internal class YouTubeSource(videoId: String) : RemotePlayerSource(
        id = videoId,
        idParam = "v",
        resourcePath = "files/mobile/remote_youtube.html",
    )
    /**
     * Signed-in sources set webPlayerServiceId and use a "signed-in/" path rather than a packaged
     * file.
     */
    internal class SpotifySource(trackId: String) : RemotePlayerSource(
        id = trackId,
        idParam = "trackId",
        resourcePath = "signed-in/spotify",
        webPlayerServiceId = "spotify",
    )
    internal class TidalSource(trackId: String) : RemotePlayerSource(
        id = trackId,
        idParam = "trackId",
        resourcePath = "signed-in/tidal",
        webPlayerServiceId = "tidal",
    )
    /**
     * The id is a whole track URL, which buildPage percent-encodes.
     */
    internal class SoundCloudSource(trackUrl: String) : RemotePlayerSource(
        id = trackUrl,
        idParam = "trackUrl",
        resourcePath = "files/mobile/remote_soundcloud.html",
    )
    /**
     * Same idParam as SpotifySource but a packaged asset and no signed-in service.
     */
    internal class SpotifyWebSource(trackId: String) : RemotePlayerSource(
        id = trackId,
        idParam = "trackId",
        resourcePath = "files/mobile/remote_spotify.html",
    )

    companion object
}
