package com.velnoro.p3.data.preferences

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.domain.core.DataTopic
import com.velnoro.p3.domain.core.SettingKeys
import com.velnoro.p3.domain.core.SourceObserver
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Change notices of the settings file and the library database. A setting reads as a number; the
 * keys of stored data (the tick and "sources", the lists' revision) and the data topics give a
 * version that goes up with each change.
 */
class SourceObserverImpl(private val db: LibraryDatabase, private val settings: PreferenceFile) : SourceObserver {
    override fun observe(key: String): Flow<Long> =
        tablesOf(key)?.let { db.observeVersion(*it) } ?: settings.observe(key).map { value(key, it) }

    override fun observe(topics: Set<DataTopic>): Flow<Long> = db.observeVersion(*topics.flatMap(::tablesOf).distinct().toTypedArray())

    override fun version(key: String): Long = tablesOf(key)?.let { db.version(*it) } ?: value(key, settings[key])

    private fun value(key: String, stored: String?): Long =
        stored?.toLongOrNull() ?: 0L

    private fun tablesOf(key: String): Array<String>? = when (key) {
        SettingKeys.TickInterval.key, SettingKeys.TickInterval.sourcesKey() -> arrayOf(LibrarySchema.SOURCE_INSTANCES)
        SettingKeys.tagsRevision -> arrayOf(LibrarySchema.TAGS, LibrarySchema.TAG_ENTRIES)
        else -> null
    }

    private fun tablesOf(topic: DataTopic): List<String> = when (topic) {
        DataTopic.TRACKS -> listOf(LibrarySchema.TRACKS, LibrarySchema.SOURCE_TRACKS)
        DataTopic.TAGS -> listOf(LibrarySchema.TAGS, LibrarySchema.TAG_ENTRIES)
        DataTopic.MERGE_SUGGESTIONS -> listOf(MERGE_SUGGESTIONS)
    }

    private companion object {
        /** Merge suggestions are kept by the combine part; a write to them invalidates this name. */
        const val MERGE_SUGGESTIONS = "merge_suggestions"
    }
}
