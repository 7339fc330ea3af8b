package com.velnoro.p3.domain.tracks

import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.TagRepository

/** The rules that track queries follow. */
interface TrackQueryUseCase

/** The library's track query rules, over the library and its track metadata. */
class DomainRules(
    private val tags: TagRepository,
    private val bulkMetadataRepository: TagRepository,
) : TrackQueryUseCase

/** Keeps the tracks' metadata in step with the library, by the given query rules. */
class TrackSyncUseCase(
    private val bulkMetadataRepository: TagRepository,
    private val trackDao: TrackDao,
    private val prefs: PreferencesRepository,
    private val queryRules: TrackQueryUseCase,
)
