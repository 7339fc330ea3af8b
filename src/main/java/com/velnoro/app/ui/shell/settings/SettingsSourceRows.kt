/*
 * Builds the state for the settings source screens: it turns a source's tags into a lists-card
 * state and a connection page state into an overview status row. The list builders split tags into
 * a synced group and a read-only group. Each non-empty group goes through toSourceItems to become
 * a collection row. When both groups are empty, the result is an Empty state whose message comes
 * from syncStatusMessage. The overview builders map Connected and Disconnected to status variants
 * and throw on Empty, so callers must not ask for a row for an Empty page. When hideActions is
 * set, the callbacks are replaced with null.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.compositionLocalOf
import com.velnoro.p3.domain.core.DisplayNames
import com.velnoro.p3.domain.core.PlatformListKind
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.SourceTypes2
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.sync.SourceFilter
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.app.ui.screens.sources.SettingsOAuthSourcePageState

/**
 * With no provider above it in the composition, readers get an empty set of source types.
 */
internal val LocalSourceTypes = compositionLocalOf<Set<SourceType>> { emptySet() }

/**
 * Only sources the filter includes count. Their types are collected in first-seen order, and
 * repeated types collapse into one entry.
 */
internal fun sourceTypesOf(
  filter: SourceFilter,
  sources: Collection<Source>,
): Set<SourceType> = sources
  .filter { filter.includes(it.id) }
  .mapTo(LinkedHashSet()) { it.type }

/**
 * Bandcamp fan and purchased lists form the read-only group whatever their tag type. Other
 * playlists form the synced group. Non-playlist tags of any other kind appear in neither group.
 */
internal fun playlistRowState(
  tags: List<Tag>,
  hasRealSource: Boolean,
  expanded: Boolean,
  onHeaderClick: () -> Unit,
  onPlaylistSelected: ((Tag) -> Unit)?,
  onTagSelected: ((Tag) -> Unit)?,
): SourceListsState {
  val synced = tags
    .filter {
      it.type == TagType.Playlist &&
        it.platformListKind != PlatformListKinds.BandcampFan &&
        it.platformListKind != PlatformListKinds.BandcampPurchased
    }
  val bandcamp = tags.filter {
    it.platformListKind == PlatformListKinds.BandcampFan ||
      it.platformListKind == PlatformListKinds.BandcampPurchased
  }
  // Both groups render as SourceKind.Bandcamp. Only the synced group follows the caller's expanded
  // flag and header click, and the two groups report selection through different handlers.
  val playlistItems = synced.takeIf { it.isNotEmpty() }
    ?.toSourceItems(
      kind = SourceKind.Bandcamp,
      playlistExpanded = expanded,
      onHeaderClick = onHeaderClick,
      onPlaylistSelected = onPlaylistSelected,
    )
  // The read-only group is always expanded and has no show-more header.
  val tagItems = bandcamp.takeIf { it.isNotEmpty() }
    ?.toSourceItems(
      kind = SourceKind.Bandcamp,
      playlistExpanded = true,
      onHeaderClick = null,
      onPlaylistSelected = onTagSelected,
    )
  if (playlistItems == null && tagItems == null) return SourceListsState.Empty(syncStatusMessage(hasRealSource))
  // The synced count wins when it is non-zero. For example, 0 synced and 3 Bandcamp lists gives
  // the label "3".
  val count = synced.size.takeIf { it > 0 }?.toString()
    ?: bandcamp.size.toString()
  return SourceListsState.HasLists(
    playlists = SourceOverviewListsCardPlaylists(
      countLabel = count,
      synced = playlistItems,
      readOnly = tagItems,
    ),
  )
}

/**
 * Only the liked-tracks and latest-album kinds are kept, and all of them go into the read-only
 * slot with a disclaimer. No synced group is built. With nothing kept, the message is always the
 * "imported" text, whatever the source state.
 */
internal fun spotifyCsvRowState(
  tags: List<Tag>,
  expanded: Boolean,
  onHeaderClick: () -> Unit,
  onPlaylistSelected: ((Tag) -> Unit)?,
): SourceListsState {
  val liked = tags.filter {
    it.platformListKind == PlatformListKinds.SpotifyCsvLikedTracks ||
      it.platformListKind == PlatformListKinds.LatestSpotifyAlbum
  }
  if (liked.isEmpty()) return SourceListsState.Empty(message = "No lists imported yet.")
  return SourceListsState.HasLists(
    playlists = SourceOverviewListsCardPlaylists(
      countLabel = liked.size.toString(),
      readOnly = liked.toSourceItems(
        kind = SourceKind.SpotifyCsv,
        playlistExpanded = expanded,
        onHeaderClick = onHeaderClick,
        onPlaylistSelected = onPlaylistSelected,
      ),
      readOnlyDisclaimer = "These lists came from a Spotify(csv) import. They don't sync, and you can't add tracks or rename them.\nA new import replaces this library, so Spotify(csv)-only tracks and playlists no longer in the file will be deleted. Tracks shared with another source stay in your library. Remaining tracks keep their Tangle edits and list memberships.",
    ),
  )
}

/**
 * Delegates to buildRowState, which chooses the synced and read-only groups from the platform
 * kinds mapped to this kind.
 */
internal fun rowStateForKind(
  kind: SourceKind,
  tags: List<Tag>,
  hasRealSource: Boolean,
  playlistExpanded: Boolean,
  onPlaylistHeaderClick: () -> Unit,
  onPlaylistSelected: ((Tag) -> Unit)?,
): SourceListsState = buildRowState(
  kind,
  tags,
  hasRealSource,
  playlistExpanded,
  onPlaylistHeaderClick,
  onPlaylistSelected,
)

/**
 * The caller has already split the tags into two lists. Each non-empty list becomes its own card,
 * playlists or tags, with its own expanded state and header click. Both cards share one selection
 * handler, and either card can be null in the result.
 */
internal fun rekordboxRowState(
  playlists: List<Tag>,
  secondaryLists: List<Tag>,
  hasRealSource: Boolean,
  playlistsExpanded: Boolean,
  secondaryExpanded: Boolean,
  onPlaylistsHeaderClick: () -> Unit,
  onSecondaryHeaderClick: () -> Unit,
  onPlaylistSelected: ((Tag) -> Unit)?,
): SourceListsState {
  val playlistItems = playlists.takeIf { it.isNotEmpty() }
    ?.toSourceItems(SourceKind.Rekordbox, playlistsExpanded, onPlaylistsHeaderClick, onPlaylistSelected)
  val secondaryItems = secondaryLists.takeIf { it.isNotEmpty() }
    ?.toSourceItems(SourceKind.Rekordbox, secondaryExpanded, onSecondaryHeaderClick, onPlaylistSelected)
  if (playlistItems == null && secondaryItems == null) return SourceListsState.Empty(syncStatusMessage(hasRealSource))
  val playlistsCard = playlistItems?.let {
    SourceOverviewListsCardPlaylists(countLabel = playlists.size.toString(), synced = it)
  }
  val secondaryCard = secondaryItems?.let {
    SourceOverviewListsCardTags(secondaryLists.size.toString(), it)
  }
  return SourceListsState.HasLists(playlistsCard, secondaryCard)
}

/**
 * Bandcamp shows the cache size in the account slot. hideActions keeps its default here, so the
 * callbacks are always passed through.
 */
internal fun bandcampOverviewRow(
  state: SettingsOAuthSourcePageState,
  metrics: SourceOverviewStatusCardMetrics,
  cacheSize: String,
  onConnectClick: () -> Unit,
  onRemoveClick: () -> Unit,
): SourceOverviewStatus =
  sourceOverviewRow(state, "Bandcamp", metrics, cacheSize, onConnectClick, onRemoveClick)

/**
 * Returns one of the two callbacks without invoking it, picked by SourceTypes2.usesPrimaryAction
 * for the type.
 */
internal fun selectSourceAction(
  type: SourceType,
  primaryAction: () -> Unit,
  fallbackAction: () -> Unit,
): () -> Unit = if (SourceTypes2.usesPrimaryAction(type)) primaryAction else fallbackAction

/**
 * onRemoveClick is used only in the Disconnected state. When hideActions is true, every callback
 * becomes null and the reconnect hint is hidden.
 */
internal fun rekordboxOverviewRow(
  state: SettingsOAuthSourcePageState,
  metrics: SourceOverviewStatusCardMetrics,
  databasePath: String,
  onSelectFolderClick: () -> Unit,
  onChangeFolderClick: () -> Unit,
  onRemoveClick: () -> Unit,
  hideActions: Boolean,
): SourceOverviewStatus = when (state) {
  SettingsOAuthSourcePageState.Connected -> SourceOverviewStatus.ConnectedRekordbox(
    metrics = metrics,
    sourceName = "Rekordbox",
    libraryPath = databasePath,
    onChangeLocation = if (hideActions) null else onSelectFolderClick,
    onDisconnect = if (hideActions) null else onChangeFolderClick,
  )

  SettingsOAuthSourcePageState.Disconnected -> SourceOverviewStatus.DisconnectedDefault(
    metrics = metrics,
    sourceName = "Rekordbox",
    onRemoveImportedData = if (hideActions) null else onRemoveClick,
    showReconnectHint = !hideActions,
  )

  // Callers must filter out Empty pages before asking for a row.
  SettingsOAuthSourcePageState.Empty -> throw IllegalStateException("Empty Rekordbox page state does not render a source overview row.")
}

/**
 * A null account value is shown as an empty string.
 */
internal fun overviewRow(
  state: SettingsOAuthSourcePageState,
  providerName: String,
  metrics: SourceOverviewStatusCardMetrics,
  accountValue: String?,
  onConnectClick: () -> Unit,
  onRemoveClick: () -> Unit,
  hideActions: Boolean = false,
): SourceOverviewStatus = sourceOverviewRow(
  state,
  providerName,
  metrics,
  accountValue.orEmpty(),
  onConnectClick,
  onRemoveClick,
  hideActions,
)

/**
 * Shared by the Bandcamp and generic overview rows. When hideActions is true, the callbacks become
 * null and the reconnect hint is switched off.
 */
private fun sourceOverviewRow(
  state: SettingsOAuthSourcePageState,
  providerName: String,
  metrics: SourceOverviewStatusCardMetrics,
  accountValue: String,
  onConnectClick: () -> Unit,
  onRemoveClick: () -> Unit,
  hideActions: Boolean = false,
): SourceOverviewStatus = when (state) {
  SettingsOAuthSourcePageState.Connected -> SourceOverviewStatus.ConnectedDefault(
    metrics = metrics,
    sourceName = providerName,
    accountValue = accountValue,
    onDisconnect = if (hideActions) null else onConnectClick,
  )

  SettingsOAuthSourcePageState.Disconnected -> SourceOverviewStatus.DisconnectedDefault(
    metrics = metrics,
    sourceName = providerName,
    onRemoveImportedData = if (hideActions) null else onRemoveClick,
    showReconnectHint = !hideActions,
  )

  // The provider name goes into the message so the failing page can be identified.
  SettingsOAuthSourcePageState.Empty -> throw IllegalStateException("Empty $providerName page state does not render a source overview row.")
}

/**
 * Uses the same shape as the Bandcamp builder, but the groups come from the platform-kind tables
 * for the given kind. The read-only group stays expanded, has no header click, and shares the
 * synced group's selection handler.
 */
private fun buildRowState(
  kind: SourceKind,
  tags: List<Tag>,
  hasRealSource: Boolean,
  playlistExpanded: Boolean,
  onHeaderClick: () -> Unit,
  onPlaylistSelected: ((Tag) -> Unit)?,
): SourceListsState {
  // A tag whose kind appears in neither table for this source is left out of both groups.
  val categorized = splitTagsByKind(kind, tags)
  val playlistItems = categorized.syncedPlaylists.takeIf { it.isNotEmpty() }
    ?.toSourceItems(kind, playlistExpanded, onHeaderClick, onPlaylistSelected)
  val tagItems = categorized.readOnlyPlaylists.takeIf { it.isNotEmpty() }
    ?.toSourceItems(kind, true, null, onPlaylistSelected)
  if (playlistItems == null && tagItems == null) return SourceListsState.Empty(syncStatusMessage(hasRealSource))
  val syncedCount = categorized.syncedPlaylists.size
  val readOnlyCount = categorized.readOnlyPlaylists.size
  // The else branch is unreachable in practice, since the early return above already covers both
  // groups being empty. For example, 0 synced and 2 read-only lists gives "2".
  val count = when {
    syncedCount > 0 -> syncedCount.toString()
    readOnlyCount > 0 -> readOnlyCount.toString()
    else -> "0"
  }
  return SourceListsState.HasLists(
    playlists = SourceOverviewListsCardPlaylists(
      countLabel = count,
      synced = playlistItems,
      readOnly = tagItems,
    ),
  )
}

/**
 * A tag is synced when its kind is in the primary set. A tag is also synced when both sets are
 * empty and it is a playlist, so non-playlist tags are dropped in that case. SpotifyCsv has only a
 * secondary set, so its playlists of other kinds end up in neither group.
 */
private fun splitTagsByKind(
  kind: SourceKind,
  tags: List<Tag>,
): CategorizedTags {
  val primaryKinds = primaryPlatformKinds(kind)
  val secondaryKinds = secondaryPlatformKinds(kind)
  return CategorizedTags(
    // Sources without any platform kinds count every playlist as synced.
    syncedPlaylists = tags.filter { tag ->
      tag.platformListKind in primaryKinds ||
        (primaryKinds.isNotEmpty() || secondaryKinds.isNotEmpty() || tag.type != TagType.Playlist).not()
    },
    readOnlyPlaylists = tags.filter { tag -> tag.platformListKind in secondaryKinds },
  )
}

/**
 * These are the kinds whose lists count as synced. Every other SourceKind gets an empty set.
 */
private fun primaryPlatformKinds(kind: SourceKind): Set<PlatformListKind> = when (kind) {
  SourceKind.Discogs -> setOf(PlatformListKinds.DiscogsCollection)
  SourceKind.Spotify -> setOf(PlatformListKinds.SpotifyLikedTracks, PlatformListKinds.SpotifyDiscoverWeekly)
  SourceKind.Tidal -> setOf(PlatformListKinds.TidalFavorites, PlatformListKinds.TidalMixes)
  SourceKind.YouTube -> setOf(PlatformListKinds.YouTubeLiked, PlatformListKinds.YouTubeMixes)
  SourceKind.Soundcloud -> setOf(PlatformListKinds.SoundCloudLikes, PlatformListKinds.SoundCloudStations)
  SourceKind.ITunes -> setOf(PlatformListKinds.ITunesLibrary)
  else -> emptySet()
}

/**
 * These are the kinds shown as read-only lists. Any other SourceKind gets an empty set, so none of
 * its tags are read-only.
 */
private fun secondaryPlatformKinds(kind: SourceKind): Set<PlatformListKind> = when (kind) {
  SourceKind.Discogs -> setOf(
    PlatformListKinds.DiscogsWants,
    PlatformListKinds.DiscogsCurrentShop,
    PlatformListKinds.DiscogsFromLabels,
  )

  SourceKind.YouTube -> setOf(PlatformListKinds.YouTubePlaylists)
  SourceKind.SpotifyCsv -> setOf(PlatformListKinds.SpotifyCsvLikedTracks, PlatformListKinds.LatestSpotifyAlbum)
  else -> emptySet()
}

/**
 * Turns each tag into a card entry labelled by DisplayNames. A click is mapped back to a tag by
 * recomputing the labels.
 */
private fun List<Tag>.toSourceItems(
  kind: SourceKind,
  playlistExpanded: Boolean,
  onHeaderClick: (() -> Unit)?,
  onPlaylistSelected: ((Tag) -> Unit)?,
): SourceOverviewListsCardCollectionRow {
  // The first tag whose recomputed label equals the clicked label wins, so tags with the same
  // label always select the earliest one. When no label matches, the click is ignored.
  fun selectMatchingTag(item: SourceOverviewListsCardCollection) {
    val match = firstOrNull { tag ->
      DisplayNames.forReadOnlyTagOrPlaylist(
        tag.platformListKind,
        tag.name,
      ) == item.label
    }
    if (match != null) {
      onPlaylistSelected?.invoke(match)
    }
  }
  // onCollectionSelected is null when no selection handler is given. onShowMore is null for the
  // read-only rows.
  return SourceOverviewListsCardCollectionRow(
    collections = map { tag ->
      SourceOverviewListsCardCollection(
        label = DisplayNames.forReadOnlyTagOrPlaylist(
          tag.platformListKind,
          tag.name,
        ),
        source = resolveSourceKind(tag, kind),
      )
    },
    expanded = playlistExpanded,
    onCollectionSelected = onPlaylistSelected?.let { { item: SourceOverviewListsCardCollection -> selectMatchingTag(item) } },
    onShowMore = onHeaderClick,
  )
}

/** What the lists card says while a source has no lists: a set-up source has synced none yet. */
private fun syncStatusMessage(hasRealSource: Boolean): String =
  if (hasRealSource) "No lists synced yet." else "No lists imported yet."
