/*
 * Builds the data for one track's inspector panel. buildTrackInspector turns a Track2 and a set of
 * callbacks into a single InspectorTrackContentData: header text, stats, metadata rows, list and
 * tag rows, file locations and per-link source rows. Tag.toTagRow converts each library tag into a
 * collection row and serves both child lists and plain tags. Playback flags come from a shared
 * LibraryPlaybackSnapshot and count only when the snapshot's track id equals this track's id.
 * Nothing is cached between calls, so each call rebuilds the whole structure from the track.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.ui.unit.IntOffset
import com.velnoro.app.BrowserLauncher
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.ReleaseDates
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackLink
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.images.ImageItemFactory
import com.velnoro.p3.domain.library.LibraryTagRules
import com.velnoro.p3.platform.files.normalizePath
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTagStatus
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.app.ui.screens.sources.musicservers.MusicServerSourceContext
import com.velnoro.app.ui.screens.sources.musicservers.MusicServerTexts
import com.velnoro.p3.ui.screens.tracks.sidebar.childKeyForTag
import com.velnoro.playback.ui.screens.tracks.table.LibraryPlaybackSnapshot
import com.velnoro.p3.ui.screens.tracks.uimodel.formatOneDecimal
import com.velnoro.app.ui.shell.inbox.InboxStrings
import com.velnoro.app.ui.shell.library.buildInspectorItem
import com.velnoro.app.ui.shell.library.TrackListHelpers
import com.velnoro.p3.ui.support.toColor
import com.velnoro.p3.ui.support.formatDuration
import com.velnoro.p3.ui.tags.isLibraryTag
import kotlin.math.roundToInt

/**
 * Most callbacks are not called while the data is built. They are stored as-is or wrapped in click
 * lambdas, so they run only when the user interacts with the panel.
 */
fun Track2.buildTrackInspector(
    onSearch: (String) -> Unit,
    onOpenSource: (TrackSource) -> Unit,
    playlists: List<InspectorTrackAvailabilityItem>,
    playbackSnapshot: LibraryPlaybackSnapshot,
    onPlay: (Track2) -> Unit,
    isLookingForPlatforms: Boolean,
    noAvailablePlatformsMessage: String?,
    highlightSource: SourceKind? = null,
    onAddTag: () -> Unit = {},
    onAddTagPositioned: ((IntOffset) -> Unit)? = null,
    onDuplicates: () -> Unit = {},
    onCopy: () -> Unit = {},
    onAddPlaylist: () -> Unit,
    stableTrackListHint: Int,
    onAddPlaylistPositioned: ((IntOffset) -> Unit)?,
    onPlaybackClick: () -> Unit,
    onLinkClick: (String) -> Unit,
    sourceContext: MusicServerSourceContext = MusicServerSourceContext(),
    duplicateCount: Int = 0,
    onSplit: () -> Unit = {},
): InspectorTrackContentData {
    val t = info
    val subtitle = this.subtitle.orEmpty()
    val year = t.releaseDate?.year?.toString()
    // Examples: subtitle "Live" with a 1999 release date gives "Live (1999)". A blank subtitle
    // with that date gives "1999". With neither, the result is an empty string.
    val subtitleWithYear = when {
        subtitle.isNotBlank() && year != null -> "$subtitle ($year)"
        subtitle.isNotBlank() -> subtitle
        year != null -> year
        else -> ""
    }

    val artistTokens = t.artists.map { it.name }.toSearchLinks(onLinkClick)
    val yearSuffix = year
    val albumNames = albums.map { it.info.name }
    // Two token lists come from the same album names. The year-suffixed list becomes the header's
    // albumLinks. The plain list fills the Album metadata row.
    val albumYearTokens = albumNames.toSearchLinksWithSuffix(yearSuffix, onLinkClick)
    val albumTokens = albumNames.toSearchLinksWithSuffix(null, onLinkClick)

    val libraryTags = tags.filter { it.isLibraryTag() }
    // isChildListTag splits the library tags into two groups, so each tag lands in exactly one of
    // them. Child lists become the playlists field and the rest become tag rows. The LISTS stat
    // counts both groups together.
    val childLists = libraryTags.filter { LibraryTagRules.isChildListTag(it) }.map { it.toTagRow() }
    val tagRows = libraryTags.filterNot { LibraryTagRules.isChildListTag(it) }.map { it.toTagRow() }

    // Sources for which buildInspectorItem returns null are dropped. distinctBy keeps the first
    // item for each id, so later sources that share an id never appear.
    val sources = this.sources
        .mapNotNull { source -> buildInspectorItem(source, onSearch, onRevealFile = { url -> BrowserLauncher.openUrl(url) }) }
        .distinctBy { it.id }

    // Secondary line: normalized file root, else the access label, else the music server badge.
    val instances = links.map { link: TrackLink ->
        val name = link.trackSource.source.displayName
        // If the file root is null or normalizes to blank, the chain falls through to the access
        // label. Only when that is also null are the music server badge flags computed.
        val sourceKind = TrackListHelpers.kindOfSource(link.trackSource.source)
        val subtitleSecondary =
            (link.trackSource.source as? Source.File)
                ?.rootPath
                ?.let { normalizePath(it) }
                ?.takeIf { it.isNotBlank() }
                ?: InboxStrings.sourceAccessLabel(link.trackSource)
            ?: link.trackSource.source
                .let { src ->
                    val isFavorite = tags.any { tag ->
                        tag.source.source == src && tag.source.id == "opensubsonic-favorites"
                    }
                    // Both flags look only at tags from this link's own source. A favorite tag or
                    // purchased list from another server does not change this badge.
                    val isPurchased = tags.any { tag ->
                        tag.source.source == src && tag.platformListKind == PlatformListKinds.purchased()
                    }
                    MusicServerTexts.trackBadge(link.trackSource, isFavorite, isPurchased, sourceContext)
                }
        // Clicking a row passes that link's TrackSource to onOpenSource, not the deduplicated row.
        InspectorTrackSourceItem(
            label = name,
            source = sourceKind,
            secondaryText = subtitleSecondary,
            onClick = { onOpenSource(link.trackSource) },
        )
    }.distinctBy { it.source to it.label }

    // Every row is always added, in this fixed order. Missing values become an empty Text, so the
    // layout never changes with the data.
    val metaList = buildList {
        add(InspectorMetaRow(label = "Title", value = InspectorItem.Text(t.title)))
        add(InspectorMetaRow(label = "Artist", value = InspectorItem.SearchLinks(artistTokens)))
        add(
            InspectorMetaRow(
                label = "Album",
                value = when {
                    // An empty albums list shows empty text instead of an empty link row.
                    albumTokens.isNotEmpty() -> InspectorItem.SearchLinks(albumTokens)
                    else -> InspectorItem.Text("")
                },
            ),
        )
        add(
            InspectorMetaRow(
                label = "Release date",
                value = InspectorItem.Text(ReleaseDates.releaseDateLabel(this@buildTrackInspector)),
            ),
        )
        add(InspectorMetaRow(label = "Genre", value = InspectorItem.Text(t.genres.joinToString(", ") { it.name })))
        add(InspectorMetaRow(label = "BPM", value = InspectorItem.Text(t.bpm?.formatOneDecimal() ?: "")))
        add(InspectorMetaRow(label = "Key", value = InspectorItem.Text(t.key ?: "")))
        add(InspectorMetaRow(label = "Duration", value = InspectorItem.Text(t.duration?.let { formatDuration(it) } ?: "")))
        val starRating = t.starRating
        if (starRating != null) {
            // The rating is converted with toInt before display. A null rating produces an empty
            // row, not a zero rating.
            add(InspectorMetaRow(label = "Rating", value = InspectorItem.Rating(starRating.toInt())))
        } else {
            add(InspectorMetaRow(label = "Rating", value = InspectorItem.Text("")))
        }
        add(
            InspectorMetaRow(
                label = "Color",
                value = if (t.color != null) {
                    // A color shows as a swatch only when toColor resolves it. If it can't be
                    // resolved, the row is empty, the same as having no color.
                    val c = t.color.toColor()
                    if (c != null) InspectorItem.Color(t.color.name, c) else InspectorItem.Text("")
                } else {
                    InspectorItem.Text("")
                },
            ),
        )
        // A label that yields no search link falls back to empty text.
        add(InspectorMetaRow(label = "Label", value = t.recordLabel.toSearchLink(onLinkClick)?.let { InspectorItem.SearchLinks(listOf(it)) } ?: InspectorItem.Text("")))
        add(InspectorMetaRow(label = "Comments", value = InspectorItem.Text(t.comments?.takeIf { it.isNotBlank() } ?: "")))
    }

    val graphicItem = ImageItemFactory.itemFor(this)
    // The header uses its own placeholders ("Untitled track", "Unknown artist", an em dash for
    // duration). The metadata rows use empty strings instead.
    val trackTitle = t.title?.takeIf { it.isNotBlank() } ?: "Untitled track"
    val artistLine = t.artists.joinToString(", ") { it.name }.takeIf { it.isNotBlank() } ?: "Unknown artist"
    val durationLabel = t.duration?.let { formatDuration(it) } ?: "\u2014"

    // The SOURCES stat counts the raw sources, before null items are dropped and before
    // deduplication, so it can exceed the number of locations shown. BPM is rounded: 127.6 becomes
    // 128. If the snapshot already holds this track, the playback click goes to onPlaybackClick;
    // otherwise onPlay starts this track. The split action appears only when there is more than
    // one raw source.
    return InspectorTrackContentData(
        artwork = graphicItem,
        title = trackTitle,
        artist = artistLine,
        albumYear = subtitleWithYear,
        stats = listOf(
            InspectorStat(value = durationLabel, label = "DURATION"),
            InspectorStat(value = this.sources.size.toString(), label = "SOURCES"),
            InspectorStat(value = libraryTags.size.toString(), label = "LISTS"),
        ),
        metadata = metaList,
        canPlay = canPlay,
        isPlaybackOpen = playbackSnapshot.isPlaybackOpen && playbackSnapshot.trackId == id,
        isPlaying = playbackSnapshot.isPlaying && playbackSnapshot.trackId == id,
        isLocallyVerifiedPlaying = playbackSnapshot.isLocallyVerifiedPlaying && playbackSnapshot.trackId == id,
        bpm = t.bpm?.roundToInt(),
        onPlaybackClick = { if (playbackSnapshot.trackId == id) onPlaybackClick() else onPlay(this) },
        playlists = childLists,
        tags = tagRows,
        locations = sources,
        sources = instances,
        availablePlatforms = playlists,
        isLookingForPlatforms = isLookingForPlatforms,
        noAvailablePlatformsMessage = noAvailablePlatformsMessage,
        highlightSource = highlightSource,
        showSplitAction = this.sources.size > 1,
        duplicateCount = duplicateCount,
        onCollectionItemClick = onSearch,
        onAddPlaylist = onAddPlaylist,
        onAddPlaylistPositioned = onAddPlaylistPositioned,
        onAddTag = onAddTag,
        onAddTagPositioned = onAddTagPositioned,
        onSplit = onSplit,
        onDuplicates = onDuplicates,
        onCopy = onCopy,
        artistLinks = artistTokens,
        albumLinks = albumYearTokens,
    )
}

/**
 * PendingRename and Active tags both show with Normal status. Only pending creation and pending
 * deletion get a distinct status. A linkGroupId that is not numeric becomes null rather than
 * throwing.
 */
fun Tag.toTagRow() = InspectorSourceCollectionItem(
    id = childKeyForTag(this),
    label = name,
    status = when (source) {
        is TagSource.PendingCreation -> TangleCollectionTagStatus.PendingCreation
        is TagSource.PendingDeletion -> TangleCollectionTagStatus.PendingDeletion
        is TagSource.PendingRename, is TagSource.Active -> TangleCollectionTagStatus.Normal
    },
    source = TrackListHelpers.kindOfSource(source.source),
    linkGroupId = linkGroupId?.toLongOrNull(),

)
