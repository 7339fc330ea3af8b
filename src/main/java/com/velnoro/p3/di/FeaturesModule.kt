/*
 * Registers one ForegroundFeatureRefresher with Koin, resolving its features and logger by type
 * and its scope from the "AppScope" qualifier.
 */
package com.velnoro.p3.di

import com.velnoro.p3.platform.foreground.ForegroundFeatureRefresher
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin module for the [ForegroundFeatureRefresher].
 */
val featuresModule: Module = module {
    // Koin builds this refresher on first request and reuses it afterwards.
    single {
        ForegroundFeatureRefresher(
            features = get(),
            scope = get(named("AppScope")),
            logger = get(),
        )
    }
}
