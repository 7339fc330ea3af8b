package com.velnoro.p3.domain.core

import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.domain.filtering.sourceKeysForValue
import kotlinx.datetime.number

/** The kind of list that a source can make, as [CreationTarget]s tell the create-list dialog. */
data class CreationTarget(val source: Source, val tagKind: PlatformListKind)

/** A list key that changed its id at the source (see SourceIdChange). */
typealias KeyUpdate = SourceIdChange

/** The context of time-dependent views: the device they run on. */
typealias TimeContext = DeviceProfile

typealias TrackDetails = Track2

/** How a table row shows the sources of its track's copies. */
class TrackSourceSettings

object ReleaseDates {
    /** For example "14/03/2021"; empty when the release date is unknown. */
    fun releaseDateLabel(track: Track2): String = track.info.releaseDate?.let {
        "${it.day.toString().padStart(2, '0')}/${it.month.number.toString().padStart(2, '0')}/${it.year}"
    }.orEmpty()
}

object TopicGroups {
    /** A summary of lists changes when lists or their tracks change. */
    fun tagSummaryTopics(): Set<DataTopic> = setOf(DataTopic.TAGS, DataTopic.TRACKS)
}

/** The order platforms are offered in, by their source type; unknown platforms come last. */
object PlatformOrder {
    fun rank(platform: String): Int {
        val name = platform.lowercase().filter { it.isLetterOrDigit() }
        val index = SourceType.entries.indexOfFirst { it.name.lowercase() == name || it.displayName.lowercase().filter(Char::isLetterOrDigit) == name }
        return if (index < 0) Int.MAX_VALUE else index
    }
}

/** Which copies of a track a table shows in [scope]. */
object TrackVisibility {
    fun visibleDetails(track: Track2, scope: TrackVisibilityScope): List<TrackLink> =
        if (scope == TrackVisibilityScope.All) track.links else track.links.filter { it.sources.isNotEmpty() }
}

/** A compact-surface note for sources that need their desktop program on this computer. */
fun labelFor(name: String): String = "$name settings are available in the desktop app."

typealias PreferenceRepository = com.velnoro.p3.domain.PreferencesRepository
typealias Settings = com.velnoro.p3.domain.PreferencesRepository

/** Where a table row's track was found: one copy of it. */
typealias SourceLocation = TrackLink

/** A track as library rows hold it. */
typealias TrackItem = Track2

/** Filter values that stand for sources: their canonical key, and the source keys it covers. */
object ValueResolver {
    /** The canonical key of [value], or null when it names no source. */
    fun resolve(value: String): String? = with(SourceKeys) {
        canonicalKey(value).takeIf { key -> key == FILES || SourceType.entries.any { it.name == key.enumName() } }
    }

    fun expand(canonical: String): List<String> = sourceKeysForValue(canonical)
}
