package com.velnoro.app.ui.screens.tracks.playlist

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.App
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.shell.onboarding.skipOnboarding
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.data.room.LibraryDatabase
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
import com.velnoro.p3.domain.core.PlaylistEntryRef
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import java.nio.file.Files
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.data.preferences.PreferencesStore
import com.velnoro.p3.data.sources.SourceRepositoryImpl
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.session.SessionStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class PlaylistViewTest {
    @Test
    fun aListShowsItsTracksInItsOrderAndADraggedRowMovesThereInTheStore() {
        val dataFolder = Files.createTempDirectory("playlist").toFile()
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        val koin = initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin.also { it.skipOnboarding() }
        try {
            // A playlist whose order is not the tracks' alphabetical or stored order.
            val db = koin.get<LibraryDatabase>()
            val (alpha, bravo, charlie) = listOf("Alpha", "Bravo", "Charlie").map { db.trackDao.insert(TrackEntity(title = it)) }
            val tags = koin.get<TagRepository>()
            val list = runBlocking {
                tags.createNewTag("Warm-up", emptyList(), TagType.Playlist, emptyList()).getOrNull()!!.single()
                    .also { tags.addPlaylistEntries(listOf(charlie, alpha, bravo).map { PlaylistEntryRef(it, null) }, it) }
            }
            runComposeUiTest {
                setContent { App(null, {}, {}) }
                // The sidebar's row of the list selects it as the tracks' scope.
                koin.get<TrackListViewModel>().selectScope(TrackScope.PlaylistScope(list), "source-child:playlist:${TagKeys.keyOf(list)}")
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Bravo").fetchSemanticsNodes().isNotEmpty() }
                assertEquals(listOf("Charlie", "Alpha", "Bravo"), rowsTopDown())

                // Charlie dragged onto the lower half of Bravo's row goes after it.
                val charlieRow = onNodeWithTag("library-row-$charlie-0").fetchSemanticsNode().boundsInRoot
                val bravoRow = onNodeWithTag("library-row-$bravo-2").fetchSemanticsNode().boundsInRoot
                onNodeWithTag("library-row-$charlie-0").performMouseInput {
                    moveTo(center)
                    press()
                    val dropY = bravoRow.bottom - 4f - charlieRow.top
                    repeat(10) { step -> moveTo(center.copy(y = center.y + (dropY - center.y) * (step + 1) / 10f)) }
                    release()
                }
                waitUntil(timeoutMillis = 10_000) { runBlocking { tags.getPlaylistPositionsForTag(list) }.map { it.trackId } == listOf(alpha, bravo, charlie) }
                waitUntil(timeoutMillis = 10_000) { rowsTopDown() == listOf("Alpha", "Bravo", "Charlie") }
            }
        } finally {
            runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
            koin.getOrNull<LibraryDatabase>()?.close()
            stopKoin()
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            dataFolder.deleteRecursively()
        }
    }

    @Test
    fun tracksAddedBeforeARowGoRightBeforeIt() = runBlocking<Unit> {
        val folder = Files.createTempDirectory("playlist-add").toFile()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val db = LibraryDatabase(File(folder, "library.db"))
        val tags = TagRepositoryImpl(db)
        val analytics = object : AnalyticsTracker {
            override val isBusy = MutableStateFlow(false)
            override fun track(name: String, props: Map<String, Any?>) = Unit
            override fun trackScreen(screen: String) = Unit
        }
        val playlists = PlaylistViewModel(SessionStore(SourceRepositoryImpl(db, scope)), tags, PreferencesStore(PreferenceFile(File(folder, "preferences.json"))), analytics, scope, null, null)
        try {
            val (alpha, bravo, charlie, delta) = listOf("Alpha", "Bravo", "Charlie", "Delta").map { db.trackDao.insert(TrackEntity(title = it)) }
            val list = tags.createNewTag("Warm-up", emptyList(), TagType.Playlist, emptyList()).getOrNull()!!.single()
            tags.addPlaylistEntries(listOf(alpha, bravo, charlie).map { PlaylistEntryRef(it, null) }, list)
            val bravoRow = Track(tags.getTrackById(bravo)!!, tags.getPlaylistPositionsForTag(list)[1], list)
            playlists.addTracks(listOf(delta), list, beforeItem = bravoRow)
            assertEquals(listOf(alpha, delta, bravo, charlie), tags.getPlaylistPositionsForTag(list).map { it.trackId })
        } finally {
            scope.cancel()
            db.close()
            folder.deleteRecursively()
        }
    }

    private fun androidx.compose.ui.test.ComposeUiTest.rowsTopDown(): List<String> =
        listOf("Alpha", "Bravo", "Charlie").filter { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
            .sortedBy { onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
}
