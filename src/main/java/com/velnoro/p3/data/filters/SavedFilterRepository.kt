package com.velnoro.p3.data.filters

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SavedFilterEntity
import com.velnoro.p3.domain.filtering.BundledPresetIds
import com.velnoro.p3.domain.filtering.FilterRepository
import com.velnoro.p3.domain.filtering.SaveFailure
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.domain.filtering.SavedUiFilterPayload
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import java.util.UUID

/** The saved filters, kept in the library database with their rows as JSON. Names are unique, whatever their case. */
class SavedFilterRepository(private val db: LibraryDatabase) : FilterRepository {
    private val dao = db.savedFilterDao
    private val json = Json { ignoreUnknownKeys = true }

    override fun observeSavedFilters(): Flow<List<SavedFilter>> = dao.observeAll().map { rows -> rows.map(::toFilter) }

    override suspend fun loadFilters(): List<SavedFilter> = db.io { dao.getAll().map(::toFilter) }

    override suspend fun saveFilter(name: String, description: String, payload: SavedUiFilterPayload, id: String?): Either<SaveFailure, SavedFilter> =
        db.io {
            val trimmed = name.trim()
            val existing = dao.findByName(trimmed)
            if (existing != null && existing.id != id) return@io SaveFailure.DUPLICATE_NAME.left()
            val row = SavedFilterEntity(
                id = id ?: UUID.randomUUID().toString(),
                name = trimmed,
                description = description,
                payload = json.encodeToString(payload),
                updatedAt = System.currentTimeMillis(),
            )
            dao.upsert(row)
            toFilter(row).right()
        }

    override suspend fun upsertFilter(name: String, payload: SavedUiFilterPayload) {
        db.io {
            val existing = dao.findByName(name.trim())
            dao.upsert(
                SavedFilterEntity(
                    id = existing?.id ?: UUID.randomUUID().toString(),
                    name = existing?.name ?: name.trim(),
                    description = existing?.description.orEmpty(),
                    payload = json.encodeToString(payload),
                    updatedAt = System.currentTimeMillis(),
                ),
            )
        }
    }

    override suspend fun delete(name: String) {
        db.io { dao.deleteByName(name.trim()) }
    }

    private fun toFilter(row: SavedFilterEntity) = SavedFilter(
        id = row.id,
        name = row.name,
        payload = runCatching { json.decodeFromString<SavedUiFilterPayload>(row.payload) }.getOrNull(),
        description = row.description,
        isBuiltIn = row.id in BundledPresetIds.presetIds(),
    )
}
