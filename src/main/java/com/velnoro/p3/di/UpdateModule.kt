package com.velnoro.p3.di

import com.velnoro.p3.domain.update.UpdateAvailabilityChecker
import com.velnoro.p3.domain.update.UpdateChecker
import com.velnoro.p3.domain.update.UpdateInstaller
import com.velnoro.p3.domain.update.UpdateManager
import com.velnoro.p3.domain.update.updateChannel
import com.velnoro.p3.platform.update.WindowsUpdateInstaller
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin bindings for the in-app update facility.
 */
val updateModule: Module = module {

    // The platform installer.
    single<UpdateInstaller> { WindowsUpdateInstaller() }

    // The update manager, built for the "desktop_direct" channel.
    single<UpdateManager> {
        // Installed version comes from the "appVersion" qualifier and rechecks run in the
        // "AppScope" scope, so both must be bound elsewhere under exactly those names or
        // resolution fails when the manager is first requested.
        UpdateAvailabilityChecker.create(
            installedVersionName = get(named("appVersion")),
            prefsRepo = get(),
            feedbackSink = get(),
            logger = get(),
            json = get(),
            recheckScope = get(named("AppScope")),
            installer = get(),
            channel = updateChannel("desktop_direct"),
        )
    }

    // The checker is served by the same manager instance.
    single<UpdateChecker> { get<UpdateManager>() }
}
