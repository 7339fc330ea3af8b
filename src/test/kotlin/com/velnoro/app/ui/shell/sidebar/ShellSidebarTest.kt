package com.velnoro.app.ui.shell.sidebar

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.App
import com.velnoro.app.ui.shell.onboarding.skipOnboarding
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.di.analyticsModule
import com.velnoro.p3.di.coreModule
import com.velnoro.p3.di.dataModule
import com.velnoro.p3.di.databaseModule
import com.velnoro.p3.di.domainModule
import com.velnoro.p3.di.initKoin
import com.velnoro.p3.di.integrationsModule
import com.velnoro.p3.di.networkModule
import com.velnoro.p3.di.platformModule
import com.velnoro.p3.di.playbackModule
import com.velnoro.p3.di.syncModule
import com.velnoro.p3.di.uiModule
import com.velnoro.p3.di.updateModule
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagType
import java.nio.file.Files
import kotlin.test.Test
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class ShellSidebarTest {
    @Test
    fun theSidebarListsTheStoresPlaylists() {
        val dataFolder = Files.createTempDirectory("sidebar").toFile()
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        val koin = initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin.also { it.skipOnboarding() }
        try {
            runBlocking { koin.get<TagRepository>().createNewTag("Warm-up", emptyList(), TagType.Playlist, emptyList()) }
            runComposeUiTest {
                setContent { App(null, {}, {}) }
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag("ui-shell:sidebar:toolbar:mode:lists").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag("ui-shell:sidebar:toolbar:mode:lists").performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Warm-up").fetchSemanticsNodes().isNotEmpty() }
            }
        } finally {
            koin.get<CoroutineScope>(named("AppScope")).cancel()
            koin.getOrNull<LibraryDatabase>()?.close()
            stopKoin()
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            dataFolder.deleteRecursively()
        }
    }
}
