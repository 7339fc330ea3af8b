package com.velnoro.app.ui.shell.contextbar

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.mobile.ui.shell.host.MobileShellExample
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TrackEntity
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
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.testtags.TestTags
import java.nio.file.Files
import kotlin.test.Test
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class CompactFilterSheetsTest {
    @Test
    fun thePhonesFilterSheetsNarrowALibraryPageShowTheCountAndRemoveTheFilter() {
        val dataFolder = Files.createTempDirectory("phone-filters").toFile()
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        val koin = initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin
        try {
            val db = koin.get<LibraryDatabase>()
            val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = "/music"))
            listOf("Blue Monday", "Red Light").forEach { title ->
                val id = db.trackDao.insert(TrackEntity(title = title))
                db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = id, sourceId = folder, idAtSource = "$title.mp3"))
            }
            runComposeUiTest {
                setContent { MobileShellExample() }
                fun shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
                // The library's page shows its bar (the compact context bar, the search row its leading slot); Filters opens the filter bar, Add filter the add-filter sheet.
                onNodeWithTag(TestTags.sidebarItem("workspace:library")).performClick()
                waitUntil(timeoutMillis = 10_000) { shown("Red Light") }
                onNodeWithTag("compact-context-bar").assertExists()
                onNodeWithText("Filters").performClick()
                onNodeWithTag("context-filter-bar:add").performClick()
                onNodeWithTag(CompactFilterTags.addFieldTestTag(FilterColumnId.Title)).performScrollTo().performClick()
                // The editor sheet narrows the page as the value is typed and counts what it keeps.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("compact-filter-editor-sheet").fetchSemanticsNodes().isNotEmpty() }
                onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("compact-filter-editor-sheet"))).performTextInput("blue")
                waitUntil(timeoutMillis = 10_000) { !shown("Red Light") && shown("1 track") }
                onNodeWithTag("compact-filter-editor-apply").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("compact-filter-editor-sheet").fetchSemanticsNodes().isEmpty() }
                check(shown("Blue Monday") && !shown("Red Light"))
                // The chip opens the sheet again; Remove takes the filter away.
                onNodeWithTag("context-filter-chip:${FilterColumnId.Title.storageKey()}").performClick()
                onNodeWithTag("compact-filter-editor-remove").performClick()
                waitUntil(timeoutMillis = 10_000) { shown("Red Light") }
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
