package com.velnoro.p3.di

import com.velnoro.p3.domain.feedback.FeedbackCoordinator
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.undo.UndoController
import com.velnoro.p3.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import kotlin.test.Test
import kotlin.test.assertSame

class KoinModulesTest {
    /** The modules in Main's order; a service the start reaches that nothing defines fails here. */
    @Test
    fun theModulesMainNamesResolveTheStartsServices() {
        val koin = koinApplication {
            modules(
                coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
                domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
                analyticsModule, uiModule,
            )
        }.koin
        try {
            koin.get<AppLogger>()
            assertSame(koin.get<FeedbackSink>(), koin.get<FeedbackCoordinator>())
            koin.get<UndoController>()
        } finally {
            koin.get<CoroutineScope>(named("AppScope")).cancel()
            koin.close()
        }
    }
}
