package com.velnoro.p3.domain.core

import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI
import java.net.URLEncoder

/**
 * Opens tracks and lists where they live: a service's page in the browser, or the folder of a file
 * on this machine. A source with no page gives no launcher.
 */
object ExternalPlaybackLauncher {
    /** The page of the track at its source. */
    fun urlFor(source: TrackSource): String? {
        source.getMetadataWithKey("url")?.let { return it }
        val id = source.idAtSource
        if (id.startsWith("http://") || id.startsWith("https://")) return id
        return when (source.source.type) {
            SourceType.Spotify, SourceType.SpotifyCsv -> "https://open.spotify.com/track/$id"
            SourceType.YouTube -> "https://music.youtube.com/watch?v=$id"
            SourceType.Tidal, SourceType.RekordboxTidal -> "https://tidal.com/browse/track/$id"
            SourceType.AppleMusic -> "https://music.apple.com/song/$id"
            SourceType.RekordboxBeatport -> "https://www.beatport.com/track/-/$id"
            SourceType.RekordboxBeatsource -> "https://www.beatsource.com/track/-/$id"
            else -> null
        }
    }

    fun launcherFor(source: TrackSource, feedback: FeedbackSink? = null): (() -> Unit)? {
        val target = if (source.source is Source.File) {
            playbackUrl(source)?.let { File(it).parentFile }?.takeIf { it.isDirectory }?.toURI()?.toString()
        } else {
            urlFor(source)
        } ?: return null
        return {
            if (!openUrl(target)) {
                feedback?.show(FeedbackMessage(key = "external-open-failed", title = "Couldn’t open ${source.source.displayName}", isError = true))
            }
        }
    }

    fun find(source: TrackSource, feedback: FeedbackSink? = null): (() -> Unit)? = launcherFor(source, feedback)

    fun playbackAction(source: TrackSource): (() -> Unit)? = launcherFor(source)

    /** Opens the track's page; false when there is none or it could not be opened. */
    fun tryLaunch(source: TrackSource, feedbackSink: FeedbackSink? = null): Boolean {
        val launch = launcherFor(source, feedbackSink) ?: return false
        launch()
        return true
    }

    /**
     * Opens a list at its source: its "url" metadata, [url] when it is a web address, or the list's
     * page built from its id; else a search for [trackName] there.
     */
    fun launch(source: SourceType, url: String, metadata: List<Metadata>, trackName: String?): Boolean =
        listUrl(source, url, metadata)?.let(::openUrl) ?: fallback(source, url, metadata, trackName)

    /** Opens the account page of [accountId] at the source, else a search for [trackName] there. */
    fun fallback(source: SourceType, accountId: String, metadata: List<Metadata>, trackName: String?): Boolean {
        val username = metadata.firstOrNull { it.key == "username" }?.value ?: accountId.takeIf { it.isNotBlank() }
        val page = when (source) {
            SourceType.Soundcloud -> username?.let { "https://soundcloud.com/$it" }
            SourceType.Bandcamp -> username?.let { "https://bandcamp.com/$it" }
            SourceType.Discogs -> username?.let { "https://www.discogs.com/user/$it" }
            else -> null
        } ?: trackName?.let { searchUrl(source, it) } ?: return false
        return openUrl(page)
    }

    /** Opens what [sourceId] and its metadata point at, as [launch] does. */
    fun report(sourceType: SourceType, sourceId: String, metadataJson: List<Metadata>, trackName: String? = null): Boolean =
        launch(sourceType, sourceId, metadataJson, trackName)

    fun reportWithDefaults(sourceType: SourceType, sourceId: String, metadataJson: List<Metadata>): Boolean =
        report(sourceType, sourceId, metadataJson)

    /** Opens [url] in the browser (or a file URL with its program); false when that failed. */
    fun openUrl(url: String): Boolean = runCatching {
        Desktop.getDesktop().browse(URI(url.trim()))
    }.isSuccess

    fun open(url: String): Boolean = openUrl(url)

    fun launch(url: String): Boolean = openUrl(url)

    private fun listUrl(source: SourceType, id: String, metadata: List<Metadata>): String? {
        metadata.firstOrNull { it.key == "url" }?.let { return it.value }
        if (id.startsWith("http://") || id.startsWith("https://")) return id
        if (id.isBlank()) return null
        return when (source) {
            SourceType.Spotify -> "https://open.spotify.com/playlist/$id"
            SourceType.YouTube -> "https://music.youtube.com/playlist?list=$id"
            SourceType.Tidal -> "https://tidal.com/browse/playlist/$id"
            SourceType.AppleMusic -> "https://music.apple.com/library/playlist/$id"
            else -> null
        }
    }

    private fun searchUrl(source: SourceType, query: String): String? {
        val q = URLEncoder.encode(query, Charsets.UTF_8)
        return when (source) {
            SourceType.Spotify, SourceType.SpotifyCsv -> "https://open.spotify.com/search/$q"
            SourceType.Soundcloud -> "https://soundcloud.com/search?q=$q"
            SourceType.YouTube -> "https://music.youtube.com/search?q=$q"
            SourceType.Tidal -> "https://tidal.com/search?q=$q"
            SourceType.Bandcamp -> "https://bandcamp.com/search?q=$q"
            SourceType.Discogs -> "https://www.discogs.com/search/?q=$q"
            SourceType.AppleMusic -> "https://music.apple.com/search?term=$q"
            else -> null
        }
    }
}

fun openUrl(url: String): Boolean = ExternalPlaybackLauncher.openUrl(url)

/** Where the track plays from: the file's path for file sources, else its page. */
fun playbackUrl(source: TrackSource): String? = when (val s = source.source) {
    is Source.File -> File(source.idAtSource).let { if (it.isAbsolute) it.path else File(s.rootPath, source.idAtSource).path }
    else -> ExternalPlaybackLauncher.urlFor(source)
}

fun TrackSource.externalOpenAction(launcher: ExternalPlaybackLauncher = ExternalPlaybackLauncher): (() -> Unit)? =
    launcher.launcherFor(this)

object Clipboard2 {
    fun copyText(text: String) {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }
}
