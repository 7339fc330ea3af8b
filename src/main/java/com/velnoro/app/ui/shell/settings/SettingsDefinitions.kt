package com.velnoro.app.ui.shell.settings

import com.velnoro.dedupe.ui.screens.settings.StorageSettingsController
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.domain.playback.cache.AudioCache
import com.velnoro.p3.platform.restore.RestoreRepository
import org.koin.dsl.module
import java.io.File

/**
 * The settings part's definitions, for the ui module to take in with includes(settingsDefinitions);
 * each is built as AppFactories builds it.
 */
val settingsDefinitions = module {
    single { RestoreRepository(get()) }
    // The Bandcamp audio kept on this device, in the data folder.
    single { AudioCache(File(DatabaseLocation.dataFolder(), "audio-cache")) }
    single {
        StorageSettingsController(
            preferences = get(),
            restoreRepository = get(),
            analytics = get(),
            audioCache = get(),
            dataEraser = get(),
        )
    }
}
