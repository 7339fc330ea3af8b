package com.velnoro.p3.data.sources

import arrow.core.Either
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.domain.core.ImportStats
import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.LibraryFolderKind
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.domain.core.SourceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlin.time.Instant

/**
 * The connected sources, stored in source_instances. A disabled source keeps its row and its data;
 * the lists waiting to be written to a source count as its pending changes.
 */
class SourceRepositoryImpl(
    private val db: LibraryDatabase,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : SourceRepository {
    private val dao = db.sourceInstanceDao

    private val all: StateFlow<List<SourceInfo>> =
        db.observe(LibrarySchema.SOURCE_INSTANCES, LibrarySchema.TAGS) { readAll() }
            .stateIn(scope, SharingStarted.Eagerly, readAll())

    // Read afresh for each collector, so a first() right after a write sees it.
    override fun observeAll(): Flow<List<SourceInfo>> =
        db.observe(LibrarySchema.SOURCE_INSTANCES, LibrarySchema.TAGS) { readAll() }
            .map { infos -> infos.filter { it.status != SourceStatus.Disabled } }

    override fun observeAllIncludingDisabled(): StateFlow<List<SourceInfo>> = all

    override fun observeByType(type: SourceType): Flow<List<SourceInfo>> = observeAll().map { infos -> infos.filter { it.source.type == type } }

    override fun observeFolders(sourceIds: List<Long>): Flow<List<LibraryFolder>> =
        db.observe(LibrarySchema.LIBRARY_FOLDERS, LibrarySchema.SOURCE_INSTANCES) {
            val sources = dao.getAll().mapNotNull(SourceMapping::toSource).associateBy { it.id }
            db.tagDao.getFolders(sourceIds).mapNotNull { row -> sources[row.sourceId]?.let { toFolder(row, it) } }
        }

    override suspend fun get(id: Long): SourceInfo? = db.io { dao.findById(id)?.let(::toInfo) }

    override suspend fun getByType(type: SourceType): List<SourceInfo> =
        getByTypeIncludingDisabled(type).filter { it.status != SourceStatus.Disabled }

    override suspend fun getByTypeIncludingDisabled(type: SourceType): List<SourceInfo> =
        db.io { dao.getByType(type.name).mapNotNull(::toInfo) }

    override suspend fun findSource(type: SourceType, instance: Source?): Source? = db.io {
        instance?.let { dao.findById(it.id) }?.takeIf { it.type == type.name }?.let(SourceMapping::toSource)
            ?: dao.getByType(type.name).firstOrNull { it.status != SourceStatus.Disabled.name }?.let(SourceMapping::toSource)
    }

    /** Stores [source] under its id: its row is updated, or made when there is none; a disabled source is enabled again. */
    override suspend fun upsert(source: Source): Either<Throwable, Unit> = write {
        val row = dao.findById(source.id)
        if (row == null) {
            dao.insert(SourceMapping.toRow(source))
        } else {
            dao.update(SourceMapping.toRow(source, row).copy(status = row.status.takeIf { it != SourceStatus.Disabled.name } ?: SourceStatus.Active.name))
        }
    }

    override suspend fun updateRootPath(id: Long, rootPath: String): Either<Throwable, Unit> = write {
        val row = dao.findById(id) ?: throw NoSuchElementException("No source $id")
        dao.update(row.copy(location = rootPath))
    }

    override suspend fun disable(id: Long): Either<Throwable, Unit> = write {
        dao.findById(id)?.let { dao.update(it.copy(status = SourceStatus.Disabled.name)) }
    }

    override suspend fun disableSourcesOfType(type: SourceType): Either<Throwable, Unit> = write {
        dao.getByType(type.name).forEach { dao.update(it.copy(status = SourceStatus.Disabled.name)) }
    }

    override suspend fun createLocalFolder(name: String, rootPath: String): Either<Throwable, Source.File> =
        create(Source.File.LocalFolder(0, name, rootPath))

    override suspend fun createExternalHarddrive(name: String, rootPath: String): Either<Throwable, Source.File> =
        create(Source.File.ExternalHarddrive(0, name, rootPath))

    override suspend fun createUSB(name: String, rootPath: String): Either<Throwable, Source.File> =
        create(Source.File.USB(0, name, rootPath))

    override suspend fun createCD(name: String, rootPath: String): Either<Throwable, Source.File> =
        create(Source.File.CD(0, name, rootPath))

    /** An import of the CSV file at [path], named [name]. */
    override suspend fun createSpotifyCsv(name: String, path: String): Either<Throwable, Source.SpotifyCsv> = write {
        val id = dao.insert(SourceMapping.toRow(Source.SpotifyCsv(0, name, path)))
        Source.SpotifyCsv(id, name, path)
    }

    /** The first source of [type] (enabled again if it was disabled), made when there is none. */
    override suspend fun getOrCreate(type: SourceType): Either<Throwable, Source> = write {
        db.transaction {
            val rows = dao.getByType(type.name)
            val row = rows.firstOrNull { it.status != SourceStatus.Disabled.name } ?: rows.firstOrNull()?.also {
                dao.update(it.copy(status = SourceStatus.Active.name))
            }
            val stored = row ?: SourceInstanceEntity(type = type.name, name = type.displayName, createdAt = System.currentTimeMillis())
                .let { it.copy(id = dao.insert(it)) }
            SourceMapping.toSource(stored) ?: throw IllegalStateException("Unknown source type ${stored.type}")
        }
    }

    override suspend fun getOrCreateSpotify(): Either<Throwable, Source.Spotify> = getOrCreateAs(SourceType.Spotify)

    override suspend fun getOrCreateYouTube(): Either<Throwable, Source.YouTube> = getOrCreateAs(SourceType.YouTube)

    override suspend fun getOrCreateTidal(): Either<Throwable, Source.Tidal> = getOrCreateAs(SourceType.Tidal)

    override suspend fun getOrCreateDiscogs(): Either<Throwable, Source.Discogs> = getOrCreateAs(SourceType.Discogs)

    override suspend fun getOrCreateAppleMusic(): Either<Throwable, Source.AppleMusic> = getOrCreateAs(SourceType.AppleMusic)

    override suspend fun getOrCreateBandcamp(): Either<Throwable, Source.Bandcamp> = getOrCreateAs(SourceType.Bandcamp)

    override suspend fun getOrCreateRekordbox(): Either<Throwable, Source.Rekordbox> = getOrCreateAs(SourceType.Rekordbox)

    override suspend fun getOrCreateITunes(): Either<Throwable, Source.ITunes> = getOrCreateAs(SourceType.ITunes)

    override suspend fun getOrCreateITunesFile(): Either<Throwable, Source.File.ITunesFile> = getOrCreateAs(SourceType.ITunesFile)

    private suspend inline fun <reified S : Source> getOrCreateAs(type: SourceType): Either<Throwable, S> =
        getOrCreate(type).map { it as S }

    private suspend fun <S : Source> create(source: S): Either<Throwable, S> = write {
        val id = dao.insert(SourceMapping.toRow(source))
        @Suppress("UNCHECKED_CAST")
        SourceMapping.toSource(dao.findById(id)!!) as S
    }

    private suspend fun <T> write(block: () -> T): Either<Throwable, T> = db.io { Either.catch { block() } }

    private fun readAll(): List<SourceInfo> = dao.getAll().mapNotNull(::toInfo)

    private fun toInfo(row: SourceInstanceEntity): SourceInfo? {
        val source = SourceMapping.toSource(row) ?: return null
        return SourceInfo(
            source = source,
            status = SourceStatus.entries.firstOrNull { it.name == row.status } ?: SourceStatus.Active,
            pendingChanges = db.queryLong("SELECT COUNT(*) FROM tags WHERE source_id = ? AND state <> 'Active'", row.id).toInt(),
            lastSuccessfulSyncAt = row.lastSyncedAt?.let(Instant::fromEpochMilliseconds),
            importStats = row.importedTracks?.let { ImportStats(playlists = row.importedPlaylists ?: 0, tracks = it) },
        )
    }

    private fun toFolder(row: LibraryFolderEntity, source: Source) = LibraryFolder(
        source = source,
        idAtSource = row.idAtSource,
        name = row.name,
        kind = LibraryFolderKind.entries.firstOrNull { it.name == row.kind } ?: LibraryFolderKind.Playlist,
        parentFolderIdAtSource = row.parentFolderIdAtSource,
        position = row.position,
    )
}
