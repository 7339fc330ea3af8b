package com.velnoro.p3.data

import com.velnoro.p3.data.filters.SavedFilterRepository
import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.data.preferences.PreferencesRepositoryImpl
import com.velnoro.p3.data.preferences.PreferencesStore
import com.velnoro.p3.data.preferences.SourceObserverImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.sources.SourceRepositoryImpl
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.filtering.FilterRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The store's definitions: the library database with its DAOs ([storeDatabaseDefinitions]) and
 * the repositories over it and over the settings file ([storeDataDefinitions]). The DI modules
 * that Main names take them in with includes(...).
 */
val storeDatabaseDefinitions = module {
    single { LibraryDatabase.open() }
    single { get<LibraryDatabase>().trackDao }
    single { get<LibraryDatabase>().artistDao }
    single { get<LibraryDatabase>().albumDao }
    single { get<LibraryDatabase>().genreDao }
    single { get<LibraryDatabase>().trackColorDao }
    single { get<LibraryDatabase>().sourceInstanceDao }
    single { get<LibraryDatabase>().linkGroupDao }
    single { get<LibraryDatabase>().tagDao }
    single { get<LibraryDatabase>().savedFilterDao }
}

val storeDataDefinitions = module {
    single { PreferenceFile() }
    single<PreferencesRepository> { PreferencesRepositoryImpl(get()) }
    single { PreferencesStore(get()) }
    single<SourceObserver> { SourceObserverImpl(get(), get()) }
    single<SourceRepository> {
        SourceRepositoryImpl(get(), getOrNull(named("AppScope")) ?: CoroutineScope(SupervisorJob() + Dispatchers.IO))
    }
    single<TagRepository> { TagRepositoryImpl(get()) }
    single<FilterRepository> { SavedFilterRepository(get()) }
}

val storeDefinitions = module {
    includes(storeDatabaseDefinitions, storeDataDefinitions)
}
