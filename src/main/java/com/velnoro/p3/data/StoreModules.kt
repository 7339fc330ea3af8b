package com.velnoro.p3.data

import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.data.preferences.PreferencesRepositoryImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.PreferencesRepository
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
}

val storeDataDefinitions = module {
    single { PreferenceFile() }
    single<PreferencesRepository> { PreferencesRepositoryImpl(get()) }
}

val storeDefinitions = module {
    includes(storeDatabaseDefinitions, storeDataDefinitions)
}
