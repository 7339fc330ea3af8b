package com.velnoro.p3.domain.sync.review

import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.domain.core.SourceType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The differences the user chose not to sync, as the review of a sync reads them. */
interface ReviewStore {
    fun ignoredChangesFor(type: SourceType): List<IgnoredSyncChange>
}

/**
 * The ignored differences, kept in the settings file: a reviewed sync adds the user's new ignores
 * and drops those the user shows again; the settings list them per kind of source.
 */
class ReviewRepository(private val settings: PreferenceFile) : ReviewStore {
    override fun ignoredChangesFor(type: SourceType): List<IgnoredSyncChange> = read(settings[KEY]).filter { it.sourceType == type }

    fun changesFor(type: SourceType): Flow<List<IgnoredSyncChange>> =
        settings.observe(KEY).map { text -> read(text).filter { it.sourceType == type } }

    /** Adds [changes]; one with the id of a kept change replaces it. */
    fun ignore(changes: List<IgnoredSyncChange>) {
        if (changes.isEmpty()) return
        update { all -> all.filterNot { kept -> changes.any { it.id == kept.id } } + changes }
    }

    /** Drops the ignores with [ids], so their differences sync again. */
    fun undo(ids: Collection<String>) {
        if (ids.isEmpty()) return
        update { all -> all.filterNot { it.id in ids } }
    }

    private fun update(change: (List<IgnoredSyncChange>) -> List<IgnoredSyncChange>) = synchronized(this) {
        settings[KEY] = json.encodeToString(serializer, change(read(settings[KEY])))
    }

    private fun read(text: String?): List<IgnoredSyncChange> =
        text?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

    private companion object {
        const val KEY = "sync_ignored_changes"
        val serializer = ListSerializer(IgnoredSyncChange.serializer())
        val json = Json { ignoreUnknownKeys = true }
    }
}
