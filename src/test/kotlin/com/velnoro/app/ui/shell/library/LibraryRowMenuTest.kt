package com.velnoro.app.ui.shell.library

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.App
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.shell.onboarding.skipOnboarding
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
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.test.Test
import com.velnoro.p3.data.room.daos.TrackCaptureProvenanceRow
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.SyncSnapshotView
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.first
import androidx.compose.ui.geometry.Offset
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.ui.testtags.TestTags
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import kotlin.test.assertNotEquals
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagType
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class LibraryRowMenuTest {
    /** App over the modules Main starts, with [titles] as a folder's tracks (added at [addedAt]); [block] gets their ids. */
    private fun withLibrary(vararg titles: String, addedAt: Long = 0, block: ComposeUiTest.(Koin, List<Long>) -> Unit) {
        val dataFolder = Files.createTempDirectory("library").toFile()
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        val koin = initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin.also { it.skipOnboarding() }
        val db = koin.get<LibraryDatabase>()
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = dataFolder.path))
        val ids = titles.map { title ->
            db.trackDao.insert(TrackEntity(title = title, artists = "Band", addedAt = addedAt)).also {
                db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = it, sourceId = folder, idAtSource = "$title.wav"))
            }
        }
        try {
            runComposeUiTest {
                setContent { App(null, {}, {}) }
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-${ids.last()}").fetchSemanticsNodes().isNotEmpty() }
                block(koin, ids)
            }
        } finally {
            runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
            db.close()
            stopKoin()
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            dataFolder.deleteRecursively()
        }
    }

    private fun ComposeUiTest.menuItem(trackId: Long, item: String) {
        onNodeWithTag("library-row-$trackId").performMouseInput { rightClick() }
        onNodeWithTag("library-row-context-menu-$item").performClick()
    }

    private fun ComposeUiTest.waitForText(text: String, shown: Boolean = true) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }

    @Test
    fun aRowsMenuCopiesItsTrackAndMergesTheSelectedTracksIntoItAndSplitsThemAgain() = withLibrary("Alpha", "Bravo") { koin, (alpha, bravo) ->
        menuItem(alpha, "copy-artist-track-name")
        waitForText("Copied artist and track name")

        // Both selected, the menu opened on Bravo merges Alpha into it; Bravo's menu then splits them.
        koin.get<TrackListViewModel>().selectTrackIds(setOf(alpha, bravo))
        menuItem(bravo, "merge-tracks")
        waitForText("Alpha", shown = false)
        menuItem(bravo, "unmerge-track")
        waitForText("Alpha")
    }

    @Test
    fun theCardsOverTheTableOpenTheirSourceAndAFolderTrackTellsWhenItCameIn() =
        withLibrary("Alpha", addedAt = 1_772_625_600_000) { koin, (alpha) ->
            val day = DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(1_772_625_600_000))
            onNodeWithText(day).assertExists()
            // The folder's card: never synced here, nothing waiting; it opens the folder's tracks.
            waitForText("Not synced here")
            onNodeWithText("No changes").performClick()
            waitUntil(timeoutMillis = 10_000) { koin.get<TrackListViewModel>().trackScope.value == TrackScope.SourceScope("Files") }
            // Put in a list today, it still tells when it came in.
            runBlocking {
                val repository = koin.get<TagRepository>()
                val list = repository.createNewTag("Late Night", emptyList(), TagType.Playlist, emptyList()).getOrNull()!!.single()
                repository.addTagToTrack(alpha, null, list)
            }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Late Night").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText(day).assertExists()
        }

    @Test
    fun aSourceCardReadsASyncWaitingForReviewAsASyncUnderWay() = withLibrary("Alpha") { koin, _ ->
        waitForText("No changes")
        // The folder no longer holds Alpha's file: a sync for review finds the change and waits for the user.
        val sync = koin.get<BackgroundSyncService>()
        val folder = runBlocking { koin.get<SourceRepository>().observeAll().first().single().source }
        sync.start(folder, SyncSnapshotView.Mode.Review)
        waitUntil(timeoutMillis = 10_000) { sync.syncStates.value[folder] is SyncState.CancelledState }
        // The folder's card (its title, when it synced, its state) reads it as a sync under way.
        val card = hasContentDescription("Files, ", substring = true) and hasContentDescription(", Syncing\u2026", substring = true)
        waitUntil(timeoutMillis = 10_000) { onAllNodes(card).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aTrackThatCameFromACaptureShowsItsServicesBadgeInItsRow() = withLibrary("Alpha") { koin, (alpha) ->
        koin.get<LibraryDatabase>().trackDao.insertCaptureProvenance(TrackCaptureProvenanceRow(alpha, "instagram", "https://instagram.example/p/1", "@band", 0))
        val badge = hasContentDescription("Instagram") and hasAnyAncestor(hasTestTag("library-row-$alpha"))
        waitUntil(timeoutMillis = 10_000) { onAllNodes(badge).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aRowsMenuAddsItsTrackToAPlaylistThroughTheListsPopover() = withLibrary("Alpha") { koin, (alpha) ->
        runBlocking { koin.get<TagRepository>().createNewTag("Late Night", emptyList(), TagType.Playlist, emptyList()) }
        menuItem(alpha, "add-to-playlist")
        val item = hasText("Late Night") and hasAnyAncestor(hasTestTag("library-membership-popover"))
        waitUntil(timeoutMillis = 10_000) { onAllNodes(item).fetchSemanticsNodes().isNotEmpty() }
        onNode(item).performClick()
        waitUntil(timeoutMillis = 10_000) { runBlocking { koin.get<TrackListViewModel>().loadTrackById(alpha) }?.tags.orEmpty().any { it.name == "Late Night" } }
    }

    @Test
    fun withTwoTracksSelectedTheInspectorsAddToPlaylistOpensTheListsPopoverOverBoth() = withLibrary("Alpha", "Bravo") { koin, ids ->
        runBlocking { koin.get<TagRepository>().createNewTag("Late Night", emptyList(), TagType.Playlist, emptyList()) }
        koin.get<TrackListViewModel>().selectTrackIds(ids.toSet())
        onNodeWithText("Add to playlist").performClick()
        val item = hasText("Late Night") and hasAnyAncestor(hasTestTag("library-membership-popover"))
        waitUntil(timeoutMillis = 10_000) { onAllNodes(item).fetchSemanticsNodes().isNotEmpty() }
        onNode(item).performClick()
        waitUntil(timeoutMillis = 10_000) { ids.all { id -> runBlocking { koin.get<TrackListViewModel>().loadTrackById(id) }?.tags.orEmpty().any { it.name == "Late Night" } } }
    }

    @Test
    fun aListThatHoldsOnlySomeOfTheSelectedTracksShowsTheBarInItsBox() = withLibrary("Alpha", "Bravo") { koin, ids ->
        val list = runBlocking {
            val repository = koin.get<TagRepository>()
            repository.createNewTag("Late Night", emptyList(), TagType.Playlist, emptyList()).getOrNull()!!.single().also { repository.addTagToTrack(ids[0], null, it) }
        }
        koin.get<TrackListViewModel>().selectTrackIds(ids.toSet())
        onNodeWithText("Add to playlist").performClick()
        val box = hasTestTag("library-membership-item-checkbox-${list.associationKey}")
        waitUntil(timeoutMillis = 10_000) { onAllNodes(box, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // The bar runs across the box's middle; above it is the box's plain background.
        val pixels = onNode(box, useUnmergedTree = true).captureToImage().toPixelMap()
        assertNotEquals(pixels[pixels.width / 2, pixels.height / 2 - 4], pixels[pixels.width / 2, pixels.height / 2])
    }

    @Test
    fun aRowsPlaylistsCellOpensTheListsPopoverOverItsTrack() = withLibrary("Alpha") { koin, (alpha) ->
        runBlocking { koin.get<TagRepository>().createNewTag("Late Night", emptyList(), TagType.Playlist, emptyList()) }
        onNodeWithTag("library-cell-$alpha-playlists").performClick()
        val item = hasText("Late Night") and hasAnyAncestor(hasTestTag("library-membership-popover"))
        waitUntil(timeoutMillis = 10_000) { onAllNodes(item).fetchSemanticsNodes().isNotEmpty() }
        onNode(item).performClick()
        waitUntil(timeoutMillis = 10_000) { runBlocking { koin.get<TrackListViewModel>().loadTrackById(alpha) }?.tags.orEmpty().any { it.name == "Late Night" } }
    }

    @Test
    fun aRowDraggedOntoASidebarListIsAddedToIt() = withLibrary("Alpha") { koin, (alpha) ->
        val tag = runBlocking { koin.get<TagRepository>().createNewTag("Late Night", emptyList(), TagType.Playlist, emptyList()) }.getOrNull()!!.single()
        onNodeWithTag("ui-shell:sidebar:toolbar:mode:lists").performClick()
        val list = TestTags.sidebarItem("source-child:playlist:${TagKeys.keyOf(tag)}")
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(list).fetchSemanticsNodes().isNotEmpty() }
        fun dragOntoTheList() {
            val row = onNodeWithTag("library-row-$alpha").fetchSemanticsNode().boundsInRoot
            val target = onAllNodesWithTag(list)[0].fetchSemanticsNode().boundsInRoot.center - row.topLeft
            // The clock stands still through the drag but for one frame, in which the sidebar's lists become drop targets.
            mainClock.autoAdvance = false
            val grab = Offset(60f, row.height / 2)
            onNodeWithTag("library-row-$alpha").performMouseInput { moveTo(grab); press(); moveTo(grab + Offset(40f, 0f)) }
            mainClock.advanceTimeByFrame()
            onNodeWithTag("library-row-$alpha").performMouseInput { moveTo(target); release() }
            mainClock.autoAdvance = true
        }
        dragOntoTheList()
        waitUntil(timeoutMillis = 10_000) { runBlocking { koin.get<TrackListViewModel>().loadTrackById(alpha) }?.tags.orEmpty().any { it.name == "Late Night" } }
        // Dropped again on the library's own list, which holds it now, it is added a second time once the user says so.
        dragOntoTheList()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Add anyway").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Add anyway").performClick()
        waitUntil(timeoutMillis = 10_000) { runBlocking { koin.get<TagRepository>().getPlaylistPositionsForTag(tag) }.size == 2 }
    }
}
