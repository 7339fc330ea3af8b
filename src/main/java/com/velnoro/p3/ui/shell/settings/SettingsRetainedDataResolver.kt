package com.velnoro.p3.ui.shell.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.velnoro.p3.data.file.FileMetadata
import com.velnoro.p3.domain.core.ImportStats
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.SettingKeys
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.SourceTypeRules
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import org.koin.compose.koinInject

val primaryTypes = listOf(SourceType.REKORDBOX, SourceType.SPOTIFY, SourceType.APPLE_MUSIC, SourceType.TIDAL, SourceType.BEATPORT)
val secondaryTypes = listOf(SourceType.SOUNDCLOUD)

/**
 * Whether [tags], [fileMetadata] or the given counts still represent track or
 * playlist data. Track counts only count when [keepSourcesLocked] is set.
 */
fun hasRetainedData(tags: List<Tag>, fileMetadata: FileMetadata? = null, playlistsFromStats: Int = 0, tracksInPlatformLists: Int = 0, keepSourcesLocked: Boolean = true): Boolean =
    tags.isNotEmpty() || (fileMetadata?.playlistCount() ?: 0) > 0 || (fileMetadata?.tagCount() ?: 0) > 0 || (keepSourcesLocked && (fileMetadata?.trackCount() ?: 0) > 0) || playlistsFromStats > 0 || (keepSourcesLocked && tracksInPlatformLists > 0)

/** Overload for callers that only have a [Source] and [ImportStats]. */
fun hasRetainedSourceData(source: Source, importStats: ImportStats?, keepSourcesLocked: Boolean): Boolean {
    // For types that ignore playlist counts, only tracks can mark the source as retained. Example:
    // 3 playlists and 0 tracks gives false.
    val playlistsFromStats = if (SourceTypeRules.ignoresPlaylistCount(source.type)) 0 else importStats?.playlistCount() ?: 0
    val tracksInPlatformLists = importStats?.trackCount() ?: 0
    // With keepSourcesLocked false, track counts are ignored, so only a playlist count above 0
    // returns true.
    return hasRetainedData(emptyList(), playlistsFromStats = playlistsFromStats, tracksInPlatformLists = tracksInPlatformLists, keepSourcesLocked = keepSourcesLocked)
}

/**
 * True if the tags of the playlist kind in [tags], [fileMetadata] or
 * [playlistsFromStats] still hold retained data. Track counts are not considered.
 */
fun hasRetainedTagsOfKind(
    tags: List<Tag>,
    fileMetadata: FileMetadata? = null,
    playlistsFromStats: Int = 0,
): Boolean = hasRetainedData(tags.filter { it.platformListKind == PlatformListKinds.PlatformListKindDefaults.playlist() }, fileMetadata, playlistsFromStats, keepSourcesLocked = false)

/**
 * Returns a reactive flag telling whether [fallbackTags] or [fileMetadata] hold
 * retained data, or whether [primary], a source of [fallbackTags] or any source of
 * [types] (disabled ones included) still has retained stats.
 *
 * Re-runs whenever the observed version changes.
 */
@Composable
fun rememberHasRetainedTracksOrLists(
    fallbackTags: List<Tag>,
    primary: Source?,
    types: List<SourceType>,
    fileMetadata: FileMetadata? = null,
    keepSourcesLocked: Boolean = true,
): Boolean {
    // Fast path: if the passed-in tags or file metadata already show retained data, no repository
    // lookups are needed.
    if (hasRetainedData(fallbackTags, fileMetadata, keepSourcesLocked = keepSourcesLocked)) return true

    val tagRepository = koinInject<TagRepository>()
    val sourceRepository = koinInject<SourceRepository>()
    val sourceObserver = koinInject<SourceObserver>()
    // Observed version, seeded with the current value; a change re-runs the check below.
    val versionRef =
        remember(sourceObserver) {
            sourceObserver.observe(
                SettingKeys.TickInterval
                    .sourcesKey(),
            )
        }
    // Seeding with the current version means the effect key has a real value before the flow first
    // emits.
    val observed by versionRef.collectAsState(sourceObserver.version(SettingKeys.TickInterval.sourcesKey()))

    // Resets to false whenever these keys change, so a stale true is not kept for a different
    // source set.
    var retained by
        remember(primary?.type, primary?.id, types, fallbackTags.size, fileMetadata?.playlistCount()) {
            mutableStateOf(false)
        }

    LaunchedEffect(
        primary?.type,
        primary?.id,
        types,
        fallbackTags.size,
        fileMetadata?.playlistCount(),
        observed,
    ) {
        if (hasRetainedData(fallbackTags, fileMetadata, keepSourcesLocked = keepSourcesLocked)) {
            retained = true
            return@LaunchedEffect
        }

        // Keyed by (type, id), so a source reached through the primary, several tags and the
        // repository is checked only once.
        val sources = LinkedHashMap<Pair<SourceType, Long>, Source>()
        if (primary != null) sources[primary.type to primary.id] = primary
        fallbackTags.forEach { tag ->
            val source = tag.source.source
            sources[source.type to source.id] = source
        }

        // Also include the sources of the requested types, disabled ones included.
        types.forEach { sourceType ->
            sourceRepository.getByTypeIncludingDisabled(sourceType)
                .forEach { info ->
                    sources[info.source.type to info.source.id] = info.source
                }
        }

        // Stops at the first source with retained stats. A failed stats lookup becomes null and
        // counts as no data.
        retained =
            sources.values.any { source ->
                hasRetainedSourceData(
                    source,
                    tagRepository.getStats(source).getOrNull(),
                    keepSourcesLocked = keepSourcesLocked,
                )
            }
    }

    // On a first composition that misses the fast path, this is false until the effect finishes.
    return retained
}
