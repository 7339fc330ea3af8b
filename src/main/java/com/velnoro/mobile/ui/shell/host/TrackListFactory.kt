/*
 * Builds the pull-to-refresh target for the compact shell's track list from the list of source
 * infos and the sidebar state. buildTrackListState first makes the source rows with
 * buildSourceRows, then picks a builder by TrackScope: createModel for library-wide and generic
 * scopes, and createSourceModel for a single source; playlist tags reach createSourceModel through
 * buildTagState. Sidebar data counts only when the state is SidebarState.Ready; otherwise
 * summaries are missing and the sync flags that depend on them come out false. Rows are filtered,
 * deduplicated by source id and sorted so that rows that can sync on this device come first.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceDeviceSupport
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.supportFor
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.domain.sync.PullToSyncPreferences
import com.velnoro.p3.domain.folders.LibraryFolderResolver
import com.velnoro.p3.ui.screens.mergedialog.isExcludedSource
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.p3.ui.shell.compact.refresh.PullRefreshScopeKind
import com.velnoro.p3.ui.shell.compact.refresh.PullRefreshSyncKind
import com.velnoro.app.ui.shell.library.SourceTypeMapper
import com.velnoro.app.ui.shell.sidebar.SidebarState
import java.util.Locale
import kotlin.time.Instant

/**
 * Defaults to null, so readers must handle a missing controller; as a static local, changing the
 * provided value recomposes the whole subtree under the provider.
 */
val trackListState: ProvidableCompositionLocal<PullRefreshController?> =
  staticCompositionLocalOf { null }

fun getSyncKind(kind: PullRefreshSyncKind): PullToSyncPreferences.Kind {
  return syncKindOf(kind)
}

/**
 * Used as an expression, so the when must be exhaustive; a new PullRefreshSyncKind case will not
 * compile until it is mapped here.
 */
private fun syncKindOf(kind: PullRefreshSyncKind): PullToSyncPreferences.Kind =
  when (kind) {
    PullRefreshSyncKind.Playlists -> PullToSyncPreferences.Kind.Playlists
    PullRefreshSyncKind.Sources -> PullToSyncPreferences.Kind.Sources
  }

/**
 * File sources never count, whatever their support, so they never produce a "syncs here" row or
 * sync permission.
 */
private fun isNonFileDeviceSupported(source: Source): Boolean =
  source !is Source.File &&
    source.supportFor() == SourceDeviceSupport.Supported

// Falls back to the last segment of the root path, then to "Files".
private fun Source.File.displayName(): String {
  // Handles both separators. For example, rootPath "/music/albums/" trims to "/music/albums" and
  // gives "albums", and "C:\Music\" gives "Music"; a root of "/" trims to empty and falls through
  // to "Files".
  val raw = name.ifBlank { rootPath.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\') }
  return raw.ifBlank { "Files" }
}

/**
 * The same prefixed key looks up sidebar summaries in isIncludedFor and buildSourceRow, and
 * becomes the itemKey of a single-source target; the library target uses the fixed id "source:all"
 * instead.
 */
fun sourceKey(source: Source): String = "source:${SourceKeys.keyOf(source)}"

/**
 * A source must be enabled and not excluded, and it must be either a file source or browsable by
 * the folder resolver.
 */
private fun isSelectableSource(info: SourceInfo): Boolean =
  info.status != SourceStatus.Disabled &&
    !isExcludedSource(info.source) &&
    (info.source is Source.File || LibraryFolderResolver.isBrowsable(info.source))

/**
 * Same test as isSelectableSource; buildSourceRows filters with this one, while
 * hasDisconnectedSources calls isSelectableSource directly.
 */
private fun isListable(info: SourceInfo): Boolean = isSelectableSource(info)

private fun SourceInfo.sourceId(): Long = source.id

private fun isIncludedFor(
  inspector: SidebarState.Ready?,
  info: SourceInfo,
): Boolean {
  // Sources that can't sync on this device, including every file source, always pass. A
  // device-syncable source passes only when a Ready sidebar marks its summary active, so with any
  // other sidebar state such sources are dropped.
  return !isNonFileDeviceSupported(info.source) || inspector?.isSummaryActive(sourceKey(info.source)) == true
}

fun buildSourceRows(
  sourceInfos: List<SourceInfo>,
  sidebarState: SidebarState,
): List<CompactPullRefreshLibrarySource> {
  val inspector = sidebarState as? SidebarState.Ready
  return sourceInfos
    .asSequence()
    .filter { info -> isListable(info) }
    .filter { info -> isIncludedFor(inspector, info) }
    .distinctBy { info -> info.sourceId() }
    .map { info -> buildSourceRow(inspector, info) }
    .sortedWith(compareBy<CompactPullRefreshLibrarySource> { !it.syncsHere }.thenBy { it.name.lowercase(Locale.ROOT) })
    .toList()
}

fun buildLibraryState(
  sidebarState: SidebarState,
  sourceInfos: List<SourceInfo>,
): CompactPullRefreshTarget =
  buildTrackListState(
    scope = TrackScope.AllSources,
    itemId = "source:all",
    name = "Library",
    filtered = false,
    sidebarState = sidebarState,
    sourceInfos = sourceInfos,
    tags = emptyList(),
  )

fun buildTrackListState(
  scope: TrackScope,
  itemId: String,
  name: String,
  filtered: Boolean,
  sidebarState: SidebarState,
  sourceInfos: List<SourceInfo>,
  tags: List<Tag>,
): CompactPullRefreshTarget {
  val inspector = sidebarState as? SidebarState.Ready
  val syncRunning = inspector != null && inspector.hasSyncingItems
  val rows = buildSourceRows(sourceInfos = sourceInfos, sidebarState = sidebarState)
  // No listed row can sync here, yet some selectable source could on this device.
  val hasDisconnectedSources = rows.none { it.syncsHere } && sourceInfos.any { isSelectableSource(it) && isNonFileDeviceSupported(it.source) }

  return when (scope) {
    TrackScope.AllSources -> {
      // Takes the newest time across all infos, even those left out of rows; it is null when no
      // source has ever synced.
      val syncTimes = sourceInfos.mapNotNull { it.lastSuccessfulSyncAt }
      createModel(
        itemId = itemId,
        name = name,
        filtered = filtered,
        syncRunning = syncRunning,
        rows = rows,
        hasDisconnectedSources = hasDisconnectedSources,
        kind = PullRefreshScopeKind.Library,
        lastSyncedAt = syncTimes.maxOrNull(),
      )
    }

    // Hidden and captured scopes carry no sync time, and createModel leaves their sync flags
    // false.
    TrackScope.HiddenTracks ->
      createModel(
        itemId = itemId,
        name = name,
        filtered = filtered,
        syncRunning = syncRunning,
        rows = rows,
        hasDisconnectedSources = hasDisconnectedSources,
        kind = PullRefreshScopeKind.Hidden,
        lastSyncedAt = null,
      )

    is TrackScope.CapturedScope ->
      createModel(
        itemId = itemId,
        name = name,
        filtered = filtered,
        syncRunning = syncRunning,
        rows = rows,
        hasDisconnectedSources = hasDisconnectedSources,
        kind = PullRefreshScopeKind.Captured,
        lastSyncedAt = null,
      )

    is TrackScope.PlaylistScope -> {
      buildTagState(
        inspector = inspector,
        itemId = itemId,
        name = name,
        filtered = filtered,
        syncRunning = syncRunning,
        rows = rows,
        hasDisconnectedSources = hasDisconnectedSources,
        sourceInfos = sourceInfos,
        tag = scope.tag,
      )
    }

    is TrackScope.SourceScope -> {
      // A matching child tag wins over the source match below, so a playlist inside a source is
      // built as a playlist target.
      val tag = scope.childKey?.let { ck -> tags.firstOrNull { TagKeys.keyOf(it) == ck } }
      // Compares against the unprefixed key; the "source:" prefix is added only for the sidebar
      // lookup below.
      val info = sourceInfos.firstOrNull { SourceKeys.keyOf(it.source) == scope.sourceName }
      val source = info?.source
      when {
        tag != null ->
          buildTagState(
            inspector = inspector,
            itemId = itemId,
            name = name,
            filtered = filtered,
            syncRunning = syncRunning,
            rows = rows,
            hasDisconnectedSources = hasDisconnectedSources,
            sourceInfos = sourceInfos,
            tag = tag,
          )
        source != null -> {
          val key = sourceKey(source)
          createSourceModel(
            itemId = itemId,
            name = name,
            filtered = filtered,
            syncRunning = syncRunning,
            rows = rows,
            sourceInfos = sourceInfos,
            kind = PullRefreshScopeKind.Source,
            source = source,
            summaryActive = inspector?.isSummaryActive(key) ?: false,
            itemKey = key,
            displayName = source.displayName,
          )
        }
        else ->
          createModel(
            itemId = itemId,
            name = name,
            filtered = filtered,
            syncRunning = syncRunning,
            rows = rows,
            hasDisconnectedSources = hasDisconnectedSources,
            kind = PullRefreshScopeKind.TangleList,
            lastSyncedAt = null,
          )
      }
    }
  }
}

private fun findSourceInfo(
  sourceInfos: List<SourceInfo>,
  source: Source,
): SourceInfo? =
  sourceInfos.firstOrNull { it.sourceId() == source.id }

private fun createSourceModel(
  itemId: String,
  name: String,
  filtered: Boolean,
  syncRunning: Boolean,
  rows: List<CompactPullRefreshLibrarySource>,
  sourceInfos: List<SourceInfo>,
  kind: PullRefreshScopeKind,
  source: Source,
  summaryActive: Boolean,
  itemKey: String = itemId,
  displayName: String = name,
): CompactPullRefreshTarget {
  // Needs both an active summary and device support, so a file source can never sync here.
  val canSyncHere = summaryActive && isNonFileDeviceSupported(source)
  // File sources show the generic platform name "Files" rather than their own display name.
  val platformName = if (source is Source.File) "Files" else source.displayName
  val platformKind = SourceTypeMapper.kindOfSource(source)
  val lastSyncedAt = findSourceInfo(sourceInfos, source)?.lastSuccessfulSyncAt

  return CompactPullRefreshTarget(
    scope = kind,
    itemId = itemKey,
    name = displayName,
    filtered = filtered,
    syncRunning = syncRunning,
    canSyncHere = canSyncHere,
    platformName = platformName,
    platformKind = platformKind,
    lastSyncedAt = lastSyncedAt,
    librarySources = rows,
  )
}

private fun createModel(
  itemId: String,
  name: String,
  filtered: Boolean,
  syncRunning: Boolean,
  rows: List<CompactPullRefreshLibrarySource>,
  hasDisconnectedSources: Boolean,
  kind: PullRefreshScopeKind,
  lastSyncedAt: kotlin.time.Instant?,
): CompactPullRefreshTarget {
  // Only the Library kind can report canSyncHere or sourcesDisconnected; every other kind always
  // gets false for both.
  val canSyncHere = kind == PullRefreshScopeKind.Library && rows.any { it.syncsHere }
  val sourcesDisconnected = kind == PullRefreshScopeKind.Library && hasDisconnectedSources

  return CompactPullRefreshTarget(
    scope = kind,
    itemId = itemId,
    name = name,
    filtered = filtered,
    syncRunning = syncRunning,
    canSyncHere = canSyncHere,
    platformName = null,
    platformKind = null,
    lastSyncedAt = lastSyncedAt,
    librarySources = rows,
    sourcesDisconnected = sourcesDisconnected,
  )
}

private fun buildTagState(
  inspector: SidebarState.Ready?,
  itemId: String,
  name: String,
  filtered: Boolean,
  syncRunning: Boolean,
  rows: List<CompactPullRefreshLibrarySource>,
  hasDisconnectedSources: Boolean,
  sourceInfos: List<SourceInfo>,
  tag: Tag,
): CompactPullRefreshTarget {
  val source = tag.source.source
  // Looks up the playlist summary by itemId rather than by source key, and passes its canSync as
  // summaryActive. The playlist can therefore sync only if that flag is set and the owning source
  // supports this device. itemKey and displayName keep their defaults of itemId and name.
  val canSync = inspector?.listInspectorSummaries?.get(itemId)?.canSync ?: false
  return createSourceModel(
    itemId = itemId,
    name = name,
    filtered = filtered,
    syncRunning = syncRunning,
    rows = rows,
    sourceInfos = sourceInfos,
    kind = PullRefreshScopeKind.Playlist,
    source = source,
    summaryActive = canSync,
  )
}

private fun buildSourceRow(
  inspector: SidebarState.Ready?,
  info: SourceInfo,
): CompactPullRefreshLibrarySource {
  val key = sourceKey(info.source)
  val source = info.source
  val name =
    when (source) {
      is Source.File -> source.displayName()
      else -> source.displayName
    }
  val kind = SourceTypeMapper.kindOfSource(source)
  // takeIf turns a count of zero into null, the same as a missing summary.
  val playlistCount =
    inspector
      ?.sourceInspectorSummaries
      ?.get(key)
      ?.playlists
      ?.size
      ?.takeIf { it > 0 }
  return CompactPullRefreshLibrarySource(
    source = source,
    name = name,
    kind = kind,
    playlistCount = playlistCount,
    lastSyncedAt = info.lastSuccessfulSyncAt,
    syncsHere = isNonFileDeviceSupported(source),
  )
}
