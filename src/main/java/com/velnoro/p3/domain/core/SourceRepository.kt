package com.velnoro.p3.domain.core

import arrow.core.Either
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

/** The sources the user connected, each with its state; a failed write gives Left with its cause. */
interface SourceRepository {
    /** Every source that is not disabled. */
    fun observeAll(): Flow<List<SourceInfo>>

    fun observeAllIncludingDisabled(): StateFlow<List<SourceInfo>>

    /** The folder sources the user added and named, of every source that is not disabled. */
    fun observeUserFacingInstances(): Flow<List<Source.File>> = observeAll().map { infos -> infos.map { it.source }.filterIsInstance<Source.File>() }

    fun observeByType(type: SourceType): Flow<List<SourceInfo>>

    /** The folders of the sources with these ids. */
    fun observeFolders(sourceIds: List<Long>): Flow<List<LibraryFolder>>

    suspend fun get(id: Long): SourceInfo?

    suspend fun get(type: SourceType): SourceInfo? = getByType(type).firstOrNull()

    suspend fun getByType(type: SourceType): List<SourceInfo>

    suspend fun getByTypeIncludingDisabled(type: SourceType): List<SourceInfo>

    /** [instance] when it is still stored, else the first source of [type]. */
    suspend fun findSource(type: SourceType, instance: Source?): Source?

    suspend fun upsert(source: Source): Either<Throwable, Unit>

    suspend fun updateRootPath(id: Long, rootPath: String): Either<Throwable, Unit>

    suspend fun disable(id: Long): Either<Throwable, Unit>

    suspend fun disableSourcesOfType(type: SourceType): Either<Throwable, Unit>

    suspend fun createLocalFolder(name: String, rootPath: String): Either<Throwable, Source.File>

    suspend fun createExternalHarddrive(name: String, rootPath: String): Either<Throwable, Source.File>

    suspend fun createUSB(name: String, rootPath: String): Either<Throwable, Source.File>

    suspend fun createCD(name: String, rootPath: String): Either<Throwable, Source.File>

    suspend fun createSpotifyCsv(name: String, path: String): Either<Throwable, Source.SpotifyCsv>

    /** The first source of [type], made when there is none. */
    suspend fun getOrCreate(type: SourceType): Either<Throwable, Source>

    suspend fun getOrCreateSpotify(): Either<Throwable, Source.Spotify>

    suspend fun getOrCreateYouTube(): Either<Throwable, Source.YouTube>

    suspend fun getOrCreateTidal(): Either<Throwable, Source.Tidal>

    suspend fun getOrCreateDiscogs(): Either<Throwable, Source.Discogs>

    suspend fun getOrCreateAppleMusic(): Either<Throwable, Source.AppleMusic>

    suspend fun getOrCreateBandcamp(): Either<Throwable, Source.Bandcamp>

    suspend fun getOrCreateRekordbox(): Either<Throwable, Source.Rekordbox>

    suspend fun getOrCreateITunes(): Either<Throwable, Source.ITunes>

    suspend fun getOrCreateITunesFile(): Either<Throwable, Source.File.ITunesFile>
}

// The same service under the names other callers use.
typealias LibraryRepository = SourceRepository
typealias PlatformRepository = SourceRepository
typealias RekordboxRepository = SourceRepository
typealias SourceRegistry = SourceRepository
typealias SourceInfoRepository = SourceRepository
typealias FileRepository = SourceRepository

/** Change notices of stored settings and data. */
interface SourceObserver {
    /** The value of the setting [key], now and after each change. */
    fun observe(key: String): Flow<Long>

    /** A version number that goes up whenever data of one of the [topics] changes. */
    fun observe(topics: Set<DataTopic>): Flow<Long>

    /** The current value of the setting [key]. */
    fun version(key: String): Long
}

typealias SettingsStore = SourceObserver

object SettingKeys {
    /** Ticks when the sources or their syncs change: the views of what the sources hold reload on it. */
    object TickInterval {
        const val key = "tick_interval_ms"

        fun key(): String = key

        /** Changes when the sources (or their sync state) change. */
        fun sourcesKey(): String = "sources"
    }

    const val TICK_INTERVAL = TickInterval.key

    /** Changes whenever the lists change. */
    const val tagsRevision = "tags_revision"
}
