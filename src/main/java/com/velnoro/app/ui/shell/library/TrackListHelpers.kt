/*
 * Turns domain tracks into library table rows and maps each track source to the icon kind shown
 * beside it. buildTrackUiModel is the main path: it resolves the added date, splits library tags
 * into visible playlists and other tags, judges hidden-ness through LibraryVisibility, and formats
 * each column. Source kinds all come from Source.kind and SourceType.kind at the end, which
 * sourceKinds, buildSourceActions, kindFromName and the helper object reuse. buildSourceActions
 * pairs each kind with an open action from ExternalPlaybackLauncher, and openActionLabel supplies
 * its label.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.velnoro.p3.domain.core.Artist
import com.velnoro.p3.domain.core.ExternalPlaybackLauncher
import com.velnoro.p3.domain.core.PositionEntry
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Track2
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.p3.domain.core.TrackLink
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.core.TrackSourceKey
import com.velnoro.p3.domain.core.TrackTimeline
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.core.nameOf
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.domain.library.LibraryTagRules
import com.velnoro.p3.domain.library.LibraryVisibility
import com.velnoro.p3.domain.images.ImageItemFactory
import com.velnoro.p3.domain.presentation.TrackItem
import com.velnoro.p3.ui.designsystem.components.TangleTableSourceAction
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.resolveSourceKind
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureProvenanceBadge
import com.velnoro.p3.ui.support.formatDuration
import com.velnoro.p3.ui.tags.isLibraryTag
import kotlin.math.roundToInt
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

// The default value is one shared state instance.
val LocalStringState: ProvidableCompositionLocal<State<String?>> = staticCompositionLocalOf { defaultStringState }

/**
 * It is private and this file never assigns it, so a composition with no provider always reads
 * null here.
 */
private val defaultStringState: State<String?> = mutableStateOf<String?>(null)

/**
 * The source kinds and row models that the sidebar, dialogs, inspector and search ask for by
 * this name ([SourceTypeMapper] is the same object).
 */
object TrackListHelpers {
    // Both object members delegate to the extensions at the end, as do the top-level kindOfSource
    // and kindOfType.
    fun kindOfSource(source: Source): SourceKind = source.kind()

    fun kindOfType(type: SourceType): SourceKind = type.kind()

    // Collapses items of the same link group into the alphabetically first one,
    // which keeps the group's other sources as extra sources.
    fun dedupeTagsByGroup(items: List<LibraryCollectionItem>): List<LibraryCollectionItem> {
        // With no grouped item, the same list comes back unchanged.
        if (items.all { it.linkGroupId == null }) return items
        val groups = linkedMapOf<String, MutableList<LibraryCollectionItem>>()
        // The continue skips ungrouped items, and the linked map keeps groups in first-seen order.
        for (item in items) groups.getOrPut(item.linkGroupId ?: continue) { mutableListOf() }.add(item)
        val emitted = mutableSetOf<String>()
        return items.mapNotNull { item ->
            val gid = item.linkGroupId ?: return@mapNotNull item
            // Only a group's first member passes this check, so each group is emitted once, at
            // that member's position; for [A(g1), B, C(g1)] the result is [survivor of g1, B].
            if (!emitted.add(gid)) return@mapNotNull null
            val group = groups.getValue(gid)
            if (group.size == 1) return@mapNotNull item
            // The survivor is picked by lowercase label and need not be the first member, yet it
            // takes the first member's place; sortedBy is stable, so equal labels keep input
            // order.
            val surviving = group.sortedBy { it.label.lowercase() }.first()
            // Members at the same source as the survivor add nothing, and repeated sources appear
            // once.
            val hiddenSources = group.map { it.source }.distinct().filter { it != surviving.source }
            surviving.copy(extraSources = hiddenSources)
        }
    }

    // Returns the row key, not a display name.
    fun nameOf(pagingTrack: LibraryPagingTrack): String = pagingTrack.rowKey

    /** A copy under its combined track is muted while the view shows one kind of source and the copy is at another. */
    fun isChildMuted(child: Track2, scope: TrackScope, link: TrackLink): Boolean {
        // Only a source scope can mute; any other scope returns false.
        val name = (scope as? TrackScope.SourceScope)?.sourceName ?: return false
        val type = link.trackSource.source.type
        // The FILES key matches every file type; otherwise the link's type name must equal the
        // scope name, so a Tidal copy is muted in a Spotify scope.
        return if (name == SourceKeys.FILES) !type.isFile else type.name != name
    }

    fun buildTrackUiModel(
        track: Track2,
        isUnavailable: Boolean = false,
        rowKey: String = track.id.toString(),
        orderRank: Int? = null,
        playlistDragItem: DragState.PlaylistItem? = null,
        captureBadges: List<CaptureProvenanceBadge> = emptyList(),
        artworkTrack: Track2 = track,
        artworkLink: TrackLink? = null,
        showHiddenCoverage: Boolean = true,
        visibilityLink: TrackLink? = null,
        visibilityTrack: Track2 = track,
        visibilityScope: TrackVisibilityScope = TrackVisibilityScope.All,
        addedEvidenceSource: TrackSourceKey? = null,
        addedEvidence: PositionEntry? = null,
    ): LibraryTrackRowModel {
        val t = track.info
        // Only createdAt is kept; the evidence source and entry are optional hints passed to the
        // timeline.
        val added = TrackTimeline.resolve(
            positions = track.playlistPositions,
            sources = track.sources,
            tags = track.tags,
            source = addedEvidenceSource,
            entry = addedEvidence,
        ).createdAt

        val playlistTags = track.tags.filter { it.isLibraryTag() }
        // The first list holds tags visible in the library and becomes playlists; the rest become
        // tags.
        val (inVisiblePlaylist, tags) = playlistTags.partition {
            LibraryTagRules.isVisibleInLibrary(it)
        }
        // Hidden-ness is judged on visibilityTrack and its link, while track is passed only as the
        // display track, so a row can show one track but be dimmed by another's coverage.
        val visibility = LibraryVisibility.evaluate(
            track = visibilityTrack,
            visibilityScope = visibilityScope,
            link = visibilityLink,
            showHidden = showHiddenCoverage,
            displayTrack = track,
        )
        // Rating rounds the star value, treats null as 0 and clamps to 0..5, so 4.6 gives 5 and
        // 7.2 gives 5.
        return LibraryTrackRowModel(
            trackId = track.id,
            rowKey = rowKey,
            orderRank = orderRank,
            title = t.title.ifBlank { "Untitled track" },
            artist = t.artists.joinToString(", ", transform = ::artistName),
            album = track.album.orEmpty(),
            playlists = inVisiblePlaylist.map { tag ->
                LibraryCollectionItem(
                    tag.platformListKind.nameOf(tag.name),
                    tag.source.source.kind(),
                    tag.linkGroupId,
                )
            },
            tags = tags.map { tag ->
                LibraryCollectionItem(
                    tag.platformListKind.nameOf(tag.name),
                    tag.source.source.kind(),
                    tag.linkGroupId,
                )
            },
            color = t.color,
            bpm = t.bpm?.let(::formatBpm).orEmpty(),
            animationBpm = t.bpm?.roundToInt(),
            sources = track.sourceKinds(),
            rating = (t.starRating?.roundToInt() ?: 0).coerceIn(0, 5),
            key = t.key.orEmpty(),
            duration = t.duration?.let(::formatDuration).orEmpty(),
            addedOn = added?.let {
                // Formats day/month/year in the system time zone; month.ordinal is zero-based, so
                // the fourth month prints as 04.
                it.toLocalDateTime(TimeZone.currentSystemDefault()).run {
                    "${day.toString().padStart(2, '0')}/${(month.ordinal + 1).toString().padStart(2, '0')}/$year"
                }
            }.orEmpty(),
            artwork = if (artworkLink != null) {
                // A given link selects that link's artwork; otherwise the track's own artwork is
                // used.
                ImageItemFactory.fromLink(artworkTrack, artworkLink)
            } else {
                ImageItemFactory.fromTrack(artworkTrack)
            },
            canPlay = track.canPlay,
            unavailable = isUnavailable,
            playbackSources = track.sources,
            playlistDragItem = playlistDragItem,
            captureProvenance = captureBadges,
            hiddenDimmed = !visibility.visible,
            hiddenTooltip = visibility.tooltip,
        )
    }

    fun isNotDiscogs(kind: SourceKind) = kind != SourceKind.Discogs

    // Tries a parsed source id first, then a name match.
    fun kindFromName(s: String): SourceKind? {
        val id = SourceKeys.parseId(s)
        if (id != null) return resolveSourceKind(id)
        // Normalizing, lowercasing and keeping only letters and digits lets "YouTube Music" become
        // "youtubemusic", which is mapped straight to YouTube.
        val name = SourceKeys.normalize(s).lowercase().filter { it.isLetterOrDigit() }
        if (name == "youtubemusic") return SourceKind.YouTube
        // Type names are compared ignoring case; a name that resolves to Files or Generic yields
        // null, as does an unknown name.
        val type = SourceType.all().firstOrNull { it.name.lowercase() == name } ?: return null
        return type.kind()
            .takeUnless { it == SourceKind.Files || it == SourceKind.Generic }
    }
}

typealias SourceTypeMapper = TrackListHelpers

fun kindOfSource(source: Source): SourceKind = source.kind()

fun kindOfType(type: SourceType): SourceKind = type.kind()

fun libraryPagingTrack(item: TrackItem): LibraryPagingTrack = LibraryPagingTrack(
    track = item.track,
    tablePresentation = item.tablePresentation,
)

/**
 * Each link adds its primary kind plus Files if any of its sources is a Rekordbox file; kinds
 * repeat across links, so two Spotify links give [Spotify, Spotify].
 */
fun Track2.sourceKinds(): List<SourceKind> = links.flatMap { link ->
    buildList {
        add(link.primary.source.kind())
        if (link.sources.any { it.source.type == SourceType.RekordboxFile }) {
            add(SourceKind.Files)
        }
    }
}

/**
 * A null trackId never matches; child rows compare playback sources as sets, ignoring order and
 * duplicates, and other rows match on rowKey or when no rowKey is given.
 */
fun matchesTrack(row: LibraryTrackRowModel, trackId: Long?, sources: List<TrackSource>, rowKey: String?): Boolean =
    trackId != null && row.trackId == trackId && if (row.isChild) {
        row.playbackSources.toSet() == sources.toSet()
    } else {
        rowKey == null || row.rowKey == rowKey
    }

fun isInPlaylistSource(track: Track2, source: Source, tagId: String, link: TrackLink?): Boolean {
    // The link's scoped sources restrict the check when a link is given; otherwise every source of
    // the track counts.
    val scoped = (link?.scopedSources ?: track.sources).filter { it.source == source }
    return track.playlistPositions.any { pos ->
        pos.playlistTagSource == source &&
            pos.playlistTagId == tagId &&
            pos.positions.any { entry ->
                entry.trackIdAtSource.isNotBlank() &&
                    scoped.any { s ->
                        val exact = s.sourceTrackId != null &&
                            entry.sourceTrackId != null
                        // When both sides carry a sourceTrackId only that is compared; otherwise
                        // the ids at the source are compared.
                        if (exact) s.sourceTrackId == entry.sourceTrackId
                        else s.idAtSource == entry.trackIdAtSource
                    }
            }
    }
}

// Per kind, the first entry that has an action wins; otherwise the first entry.
fun buildSourceActions(
    track: Track2,
    feedback: FeedbackSink,
): Map<SourceKind, TangleTableSourceAction> = track.links.flatMap { link ->
    buildList {
        // Each link contributes its primary source plus one Files entry per Rekordbox file source,
        // and groupBy keeps this order for the first-wins rule.
        add(link.primary.source.kind() to buildSourceAction(link.primary, feedback))
        link.sources
            .filter { it.source.type == SourceType.RekordboxFile }
            .forEach { source ->
                add(SourceKind.Files to buildSourceAction(source, feedback))
            }
    }
}.groupBy({ it.first }, { it.second })
    .mapValues { (_, actions) -> actions.firstOrNull { it.onClick != null } ?: actions.first() }

private fun buildSourceAction(
    source: TrackSource,
    feedback: FeedbackSink,
): TangleTableSourceAction {
    // With no launcher found, both label and onClick stay null, so a label appears only when the
    // source can be opened.
    val action = ExternalPlaybackLauncher.find(source, feedback)
    return TangleTableSourceAction(
        label = if (action == null) null else openActionLabel(source.source.type),
        onClick = if (action != null) { { action() } } else null,
    )
}

fun openActionLabel(type: SourceType): String? = when (type) {
    SourceType.Spotify, SourceType.SpotifyCsv -> "Open in Spotify"
    SourceType.Soundcloud -> "Open in SoundCloud"
    SourceType.YouTube -> "Open in YouTube Music"
    SourceType.Tidal, SourceType.RekordboxTidal -> "Open in Tidal"
    SourceType.Bandcamp -> "Open in Bandcamp"
    SourceType.Discogs -> "Open in Discogs"
    SourceType.AppleMusic -> "Open in Apple Music"
    SourceType.Rekordbox -> "Open Rekordbox"
    SourceType.RekordboxBeatport -> "Open on Beatport"
    SourceType.RekordboxBeatsource -> "Open on Beatsource"
    // All file-backed types share the folder label.
    SourceType.LocalFolder, SourceType.ExternalHarddrive, SourceType.USB, SourceType.CD, SourceType.RekordboxFile, SourceType.ITunesFile -> "Open in folder"
    SourceType.ITunes -> "Open in iTunes"
    SourceType.OpenSubsonic -> "Open on server"
    SourceType.Web -> "Open page"
    // These types get no label even when a launcher exists.
    SourceType.Tangle, SourceType.Vinyl, SourceType.RekordboxSoundcloud -> null
}

/**
 * Scales by 100 and rounds, so the result always has two decimals: 128.456 gives 12846 and
 * "128.46", and 127.5 gives "127.50".
 */
private fun formatBpm(v: Float): String {
    val tenths = (v * 100).roundToInt()
    val whole = tenths / 100
    val frac = kotlin.math.abs(tenths % 100)
    return "$whole.${frac.toString().padStart(2, '0')}"
}

private fun artistName(artist: Artist): CharSequence = artist.name

/**
 * OpenSubsonic sources resolve their kind from their id; every other source goes by its type.
 */
fun Source.kind(): SourceKind = if (this is Source.OpenSubsonic) resolveSourceKind(id) else type.kind()

/**
 * This when has no else branch, so any new SourceType must be mapped here and in openActionLabel
 * before the code compiles; all Rekordbox variants share one kind, and Vinyl maps to Generic.
 */
fun SourceType.kind(): SourceKind = when (this) {
    SourceType.Spotify -> SourceKind.Spotify
    SourceType.SpotifyCsv -> SourceKind.SpotifyCsv
    SourceType.Soundcloud -> SourceKind.Soundcloud
    SourceType.YouTube -> SourceKind.YouTube
    SourceType.Tidal -> SourceKind.Tidal
    SourceType.Bandcamp -> SourceKind.Bandcamp
    SourceType.Discogs -> SourceKind.Discogs
    SourceType.AppleMusic -> SourceKind.AppleMusic
    SourceType.Rekordbox, SourceType.RekordboxTidal, SourceType.RekordboxBeatport, SourceType.RekordboxBeatsource,
    SourceType.RekordboxFile, SourceType.RekordboxSoundcloud,
    -> SourceKind.Rekordbox
    SourceType.LocalFolder, SourceType.ExternalHarddrive, SourceType.USB, SourceType.CD -> SourceKind.Files
    SourceType.ITunesFile, SourceType.ITunes -> SourceKind.ITunes
    SourceType.OpenSubsonic -> SourceKind.MusicServer
    SourceType.Web -> SourceKind.Web
    SourceType.Tangle -> SourceKind.Tangle
    SourceType.Vinyl -> SourceKind.Generic
}
