package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.platform.opensubsonic.OpenSubsonicClient
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicCoverClient
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicRepository
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicSignInService
import com.velnoro.p3.platform.opensubsonic.SignedInAccountsMonitor
import com.velnoro.p3.platform.opensubsonic.UnreachableHostsMonitor
import com.velnoro.p3.platform.rekordbox.RekordboxBackupService
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The sources part's definitions, for the ui module to take in with includes(sourcesDefinitions);
 * each is built as AppFactories builds it.
 */
val sourcesDefinitions = module {
    // The file sources (folders added on the Sources page or dropped onto the window).
    single {
        SourcesViewModel7(
            repository = get(),
            tagResolver = get(),
            syncService = get(),
            analytics = get(),
            liveSyncSource = getOrNull(),
            liveSyncController = getOrNull(),
        )
    }

    // Music servers (OpenSubsonic, Funkwhale).
    single { OpenSubsonicClient() }
    single { SignedInAccountsMonitor(get()) }
    single { OpenSubsonicRepository(get(), get(), get()) }
    single { OpenSubsonicSignInService() }
    single { OpenSubsonicCoverClient(get(), get()) }
    single { UnreachableHostsMonitor(get(), get(named("AppScope"))) }

    single { RekordboxBackupService(get()) }
}
