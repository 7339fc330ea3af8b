package com.velnoro.dedupe.ui.screens.settings

import com.velnoro.p3.domain.core.DataTopic
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.TrackDetails
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.support.formatDuration

val defaultTopics: Set<DataTopic> = setOf(DataTopic.MergeSuggestions, DataTopic.Tracks)

/** Maps domain SourceType to design-system SourceKind. */
private fun SourceType.toSourceKind(): SourceKind = when (this) {
    SourceType.Tangle -> SourceKind.Tangle
    SourceType.YouTube -> SourceKind.YouTube
    SourceType.Tidal -> SourceKind.Tidal
    SourceType.Soundcloud -> SourceKind.Soundcloud
    SourceType.Spotify -> SourceKind.Spotify
    // Every Rekordbox import variant collapses to one kind, so a track linked through several of
    // them still shows a single Rekordbox icon.
    SourceType.Rekordbox,
    SourceType.RekordboxXml,
    SourceType.RekordboxDatabase,
    SourceType.RekordboxUsb,
    SourceType.RekordboxPlaylist,
    SourceType.RekordboxHistory -> SourceKind.Rekordbox
    SourceType.Discogs -> SourceKind.Discogs
    SourceType.Bandcamp -> SourceKind.Bandcamp
    SourceType.ITunes,
    SourceType.ITunesXml -> SourceKind.ITunes
    SourceType.AppleMusic -> SourceKind.AppleMusic
    SourceType.Generic -> SourceKind.Generic
    // File, folder, playlist and import sources all share the Files kind, keeping their icons
    // deduplicated together.
    SourceType.Files,
    SourceType.Folder,
    SourceType.FilePlaylist,
    SourceType.FileImport -> SourceKind.Files
    SourceType.MusicServer -> SourceKind.MusicServer
    SourceType.Web -> SourceKind.Web
    SourceType.SpotifyCsv -> SourceKind.SpotifyCsv
}

/**
 * A null track still yields a row: empty title, artists and sources, empty lists, and null
 * optional fields, so the UI never needs a null check.
 */
fun buildTrackInfo(trackId: Long, track: TrackDetails?): MergeSuggestionTrackInfo {
    val info = track?.info
    return MergeSuggestionTrackInfo(
        trackId = trackId,
        title = info?.title.orEmpty(),
        artists = info?.artists?.joinToString(", ") { it.name }.orEmpty(),
        durationDisplay = info?.duration?.let(::formatDuration),
        durationSeconds = info?.duration,
        albumNames = track?.albums.orEmpty().map { it.info.name },
        releaseDateDisplay = info?.releaseDate?.toString(),
        bpm = info?.bpm,
        key = info?.key,
        coverImage = track?.coverImage,
        sourcesDisplay = track?.links.orEmpty()
            .map { it.sourceTrack().source.type.displayName() }
            .distinct()
            .joinToString(", "),
        sourceKinds = track?.links.orEmpty()
            .map { it.sourceTrack().source.type.toSourceKind() }
            .distinct(),
    )
}
