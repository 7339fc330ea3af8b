package com.velnoro.mobile.ui.shell.host

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.app.ui.shell.contextbar.CompactFilterTags
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.ui.shell.compact.search.CompactSearchKeys
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.playback.ui.screens.tracks.table.playbackSnapshotOf
import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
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
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.app.ui.shell.syncresolve.CompactSyncReviewKind
import com.velnoro.app.ui.shell.syncresolve.CompactSyncTabTags
import com.velnoro.p3.playback.queue.PlaybackQueueController
import kotlin.test.Test
import com.velnoro.app.ui.shell.sidebar.SidebarController
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import kotlinx.coroutines.CoroutineScope
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class MobileShellFrameTest {
    /** The example start's phone shell over the DI modules Main names. */
    private fun withShell(block: ComposeUiTest.(Koin) -> Unit) {
        val dataFolder = Files.createTempDirectory("phone").toFile()
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        val koin = initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin
        try {
            runComposeUiTest {
                setContent { MobileShellExample() }
                block(koin)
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
    fun theTabsPushPagesAndGoBack() = withShell {
        // The compact library's All tracks opens its page on the Library tab, with the way back to the root.
        onNodeWithTag("compact-library-tile-all").performClick()
        onNodeWithTag("compact-library-back").assertIsDisplayed().performClick()
        onNodeWithTag("compact-library-root").assertIsDisplayed()
        // The Sync tab's nested step is pushed there and back returns.
        onNodeWithTag("ui-shell:shell:bottom-navigation:sync").performClick()
        onNodeWithText("Resolve Duplicates").performClick()
        onNodeWithTag("ui-shell:shell:compact-page:resolve-duplicates").assertIsDisplayed()
        onNodeWithTag("compact-library-back").performClick()
        onNodeWithTag("compact-sync-tab").assertIsDisplayed()
        // The Library tab keeps its root.
        onNodeWithTag("ui-shell:shell:bottom-navigation:library").performClick()
        onNodeWithTag("compact-library-root").assertIsDisplayed()
    }

    @Test
    fun theLibraryRootListsItsSourcesAndItsSearchFindsATrackAndOpensIt() = withShell { koin ->
        val db = koin.get<LibraryDatabase>()
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = "/music"))
        val id = db.trackDao.insert(TrackEntity(title = "Windowlicker"))
        db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = id, sourceId = folder, idAtSource = "w.mp3"))
        // The compact library lists the folder under Sources; its search finds the track among the library's.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Sources").fetchSemanticsNodes().isNotEmpty() }
        val field = hasTestTag("compact-library-search-field")
        onNode(hasSetTextAction() and (field or hasAnyAncestor(field))).performTextInput("window")
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(CompactSearchKeys.libraryRowKey(id.toString())).fetchSemanticsNodes().isNotEmpty() }
        // A found track opens in the library's tracks, selected.
        onNodeWithText("Windowlicker").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("1 selected").fetchSemanticsNodes().isNotEmpty() }
    }

    /** A Spotify list "Running" holding "Blue Monday", shown on the compact library's All playlists page. */
    private fun ComposeUiTest.openRunningInAllPlaylists(koin: Koin) {
        val db = koin.get<LibraryDatabase>()
        val tags = koin.get<TagRepository>()
        val track = db.trackDao.insert(TrackEntity(title = "Blue Monday"))
        val source = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "Spotify"))
        db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = track, sourceId = source, idAtSource = "bm"))
        runBlocking {
            val info = koin.get<SourceRepository>().observeAll().first { it.isNotEmpty() }.single()
            tags.addTagToTrack(track, null, tags.createNewTag("Running", listOf(info.source), TagType.Playlist, emptyList()).getOrNull()!!.single())
        }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("compact-library-tile-all-playlists").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("compact-library-tile-all-playlists").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Running").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theAllPlaylistsTileListsAServicesListsAndOneOpensItsTracks() = withShell { koin ->
        openRunningInAllPlaylists(koin)
        onNodeWithText("Running").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Blue Monday").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theLibrarySearchFindsAListOfAClosedSourceAndOpensIt() = withShell { koin ->
        openRunningInAllPlaylists(koin)
        onNodeWithTag("compact-library-back").performClick()
        val field = hasTestTag("compact-library-search-field")
        onNode(hasSetTextAction() and (field or hasAnyAncestor(field))).performTextInput("Runn")
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Running").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Running").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Blue Monday").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aListsLongPressOpensItsActionsWhosePinPinsItAtTheLibraryRoot() = withShell { koin ->
        openRunningInAllPlaylists(koin)
        onNodeWithText("Running").performTouchInput { longClick() }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("compact-list-inspector:pin").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("compact-list-inspector:pin").performClick()
        waitUntil(timeoutMillis = 10_000) { koin.get<SidebarController>().items.isNotEmpty() }
        onNodeWithTag("compact-library-back").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Pinned").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Running").assertIsDisplayed()
    }

    @Test
    fun selectedTracksBringTheSelectionBarAndLeavingItClearsThem() = withShell { koin ->
        onNodeWithTag("compact-library-tile-all").performClick()
        val tracks = koin.get<TrackListViewModel>()
        tracks.selectTrackIds(setOf(1L, 2L))
        onNodeWithTag("compact-selection-count").assertTextEquals("2 selected")
        onNodeWithTag("compact-selection-bar").assertIsDisplayed()
        onNodeWithTag("ui-shell:shell:bottom-navigation:library").assertDoesNotExist()
        onNodeWithTag("compact-selection-exit").performClick()
        waitUntil(timeoutMillis = 10_000) { tracks.getSelectedTrackIds().value.isEmpty() }
        onNodeWithTag("ui-shell:shell:bottom-navigation:library").assertIsDisplayed()
    }

    @Test
    fun aTapPlaysATrackAndWhileTracksAreSelectedATapAddsOneWhichTheBarsHideHides() = withShell { koin ->
        val db = koin.get<LibraryDatabase>()
        val music = Files.createTempDirectory("phone-music").toFile()
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(160_000)), AudioFormat(8000f, 16, 1, true, false), 80_000L), AudioFileFormat.Type.WAVE, File(music, "Roygbiv.wav"))
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = music.path))
        val ids = listOf("Archangel", "Teardrop", "Roygbiv").associateWith { title ->
            db.trackDao.insert(TrackEntity(title = title)).also { id ->
                db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = id, sourceId = folder, idAtSource = "$title.wav"))
            }
        }
        onNodeWithTag("compact-library-tile-all").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Teardrop").fetchSemanticsNodes().isNotEmpty() }
        // Nothing selected: a tap plays its track, the page's other tracks queued around it (the full player's queue).
        onNodeWithText("Roygbiv").performClick()
        waitUntil(timeoutMillis = 10_000) { playbackSnapshotOf(koin.get<PlayerViewModel>()).currentTrackId == ids.getValue("Roygbiv") }
        waitUntil(timeoutMillis = 10_000) { koin.get<PlaybackQueueController>().queue.value?.size == 3 }
        onNodeWithTag("compact-selection-bar").assertDoesNotExist()
        // With a track selected (as a found track opens), a tap adds another, and the bar's Hide hides both.
        koin.get<TrackListViewModel>().selectTrackIds(setOf(ids.getValue("Archangel")))
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("1 selected").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Teardrop").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("2 selected").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Hide").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Teardrop").fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Archangel").assertDoesNotExist()
        // Roygbiv stays (in its row and the mini player, which plays it).
        onAllNodesWithText("Roygbiv").assertCountEquals(2)
        music.deleteRecursively()
    }

    @Test
    fun aLibraryPagesViewSwitchOpensTheLibraryMap() = withShell {
        onNodeWithTag("compact-library-tile-all").performClick()
        onNodeWithTag("compact-library-view-graph").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-graph").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("compact-library-view-list").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-graph").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun pullingALibraryPageAsksItsSourcesToSync() = withShell {
        onNodeWithTag("compact-library-tile-all").performClick()
        // No source syncs on this device yet: the pull's follow-up says so.
        onNodeWithTag("compact-pull-refresh:container").performTouchInput { swipeDown(startY = top + 10f, endY = bottom) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Nothing to sync on this phone yet").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theSearchTabFindsALibraryTrackAndOpensIt() = withShell { koin ->
        val db = koin.get<LibraryDatabase>()
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = "/music"))
        val id = db.trackDao.insert(TrackEntity(title = "Windowlicker"))
        db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = id, sourceId = folder, idAtSource = "w.mp3"))
        onNodeWithTag("ui-shell:shell:bottom-navigation:search").performClick()
        onNodeWithTag("ui-shell:compact-search:before-typing").assertIsDisplayed()
        onNodeWithTag("ui-shell:compact-search:query").performTextInput("window")
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(CompactSearchKeys.libraryRowKey(id.toString())).fetchSemanticsNodes().isNotEmpty() }
        // It opens in the Library's tracks, selected.
        onNodeWithText("Windowlicker").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("1 selected").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("ui-shell:shell:compact-page").assertIsDisplayed()
    }

    @Test
    fun aTracksLongPressOpensItsMenuWhoseHideHidesItAndTheHiddenTracksPageListsIt() = withShell { koin ->
        val db = koin.get<LibraryDatabase>()
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = "/music"))
        val id = db.trackDao.insert(TrackEntity(title = "Archangel"))
        db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = id, sourceId = folder, idAtSource = "a.mp3"))
        db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = db.trackDao.insert(TrackEntity(title = "Teardrop")), sourceId = folder, idAtSource = "t.mp3"))
        onNodeWithTag("compact-library-tile-all").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Archangel").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Archangel").performTouchInput { longClick() }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("compact-context-menu:item:hide").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("compact-context-menu:item:hide").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("compact-track-hide-confirm").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("compact-track-hide-confirm").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Archangel").fetchSemanticsNodes().isEmpty() }
        // The root's Hidden tracks page lists it, and only it.
        onNodeWithTag("compact-library-back").performClick()
        onNodeWithText("Hidden tracks").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Archangel").fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("Teardrop").assertCountEquals(0)
    }

    @Test
    fun theLibrarysAvatarOpensTheYouPageWhoseSettingsRowOpensSettings() = withShell {
        onNodeWithTag("compact-library-avatar").performClick()
        onNodeWithText("Not signed in").assertIsDisplayed()
        onNodeWithTag("compact-you:row:Settings").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Tangle app").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aSettingsPageOpensOverTheWholeWidthAndItsBackReturnsToTheList() = withShell {
        onNodeWithTag("compact-library-avatar").performClick()
        onNodeWithTag("compact-you:row:Settings").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Privacy").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Privacy").performClick()
        // The page takes the list's place; its back chevron brings the list again.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Tangle app").fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Share anonymous usage data").assertIsDisplayed()
        onNodeWithTag("ui-shell:settings:back-to-list").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Tangle app").fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("Share anonymous usage data").assertCountEquals(0)
    }

    @Test
    fun aSourcesLongPressOpensItsActionsWithItsDetailsSettingsRow() = withShell { koin ->
        koin.get<LibraryDatabase>().sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = "/music"))
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Files").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Files").performTouchInput { longClick() }
        // The sheet's details (the list details mapper's rows): the source's settings page.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("compact-list-details:settings").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Files settings").assertIsDisplayed()
    }

    @Test
    fun pullingAllTracksAsksToSyncTheLibrarysMusicServer() = withShell { koin ->
        koin.get<LibraryDatabase>().sourceInstanceDao.insert(SourceInstanceEntity(type = "OpenSubsonic", location = "http://music.local:4533", accountId = "demo"))
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("music.local").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("compact-library-tile-all").performClick()
        onNodeWithTag("compact-pull-refresh:container").performTouchInput { swipeDown(startY = top + 10f, endY = bottom) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Sync your library?").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Sync 1 source").assertIsDisplayed()
    }

    @Test
    fun pullingASourcesPageAsksToSyncItAndItsSyncBringsInItsNewTracks() = withShell { koin ->
        val csv = Files.createTempFile("export", ".csv").toFile()
        csv.writeText("Track URI,Track Name,Artist Name(s)\nspotify:track:4uLU6hMCjMI75M1A2tKUQC,Blue Monday,New Order\n")
        runBlocking { koin.get<SourceRepository>().createSpotifyCsv("Export", csv.path) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("CSV tracks").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("CSV tracks").performClick()
        onNodeWithTag("compact-pull-refresh:container").performTouchInput { swipeDown(startY = top + 10f, endY = bottom) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Sync this source?").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Sync source").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Blue Monday").fetchSemanticsNodes().isNotEmpty() }
        csv.delete()
    }

    @Test
    fun aTracksPagesSelectThenATapAndALongPressSelectTracksWhosePlaylistActionAddsThemToAList() = withShell { koin ->
        val db = koin.get<LibraryDatabase>()
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = "/music"))
        val (archangel, id) = listOf("Archangel", "Teardrop").map { title ->
            db.trackDao.insert(TrackEntity(title = title)).also { db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = it, sourceId = folder, idAtSource = "$title.mp3")) }
        }
        runBlocking { koin.get<TagRepository>().createNewTag("Late Night", emptyList(), TagType.Playlist, emptyList()) }
        onNodeWithTag("compact-library-tile-all").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Teardrop").fetchSemanticsNodes().isNotEmpty() }
        // On iOS the page's top bar selects; while selecting, a tap (nothing selected yet) and a long press take rows in.
        onNodeWithTag("compact-track-page-select").performClick()
        onNodeWithTag("compact-selection-bar").assertIsDisplayed()
        onNodeWithText("Archangel").performClick()
        waitUntil(timeoutMillis = 10_000) { koin.get<TrackListViewModel>().getSelectedTrackIds().value == setOf(archangel) }
        onNodeWithText("Teardrop").performTouchInput { longClick() }
        waitUntil(timeoutMillis = 10_000) { koin.get<TrackListViewModel>().getSelectedTrackIds().value == setOf(archangel, id) }
        onNodeWithText("Playlist").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Late Night").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Late Night").performClick()
        waitUntil(timeoutMillis = 10_000) { runBlocking { koin.get<TrackListViewModel>().loadTrackById(id) }?.tags.orEmpty().any { it.name == "Late Night" } }
    }

    @Test
    fun aReviewLeftWithItsBackToSyncOpensAgainOnceTheSyncTabIsLeftAndOpenedAgain() = withShell { koin ->
        // A Spotify export whose list changed since its first sync: the second sync waits for review (as by default).
        val csv = Files.createTempFile("export", ".csv").toFile()
        fun export(vararg titles: String) = csv.writeText("Track URI,Track Name,Artist Name(s),Playlist Name\n" + titles.joinToString("") { "spotify:track:$it,$it,Ann,Sunday Loops\n" })
        export("Saltmarsh")
        val sync = koin.get<BackgroundSyncService>()
        val source = runBlocking { koin.get<SourceRepository>().createSpotifyCsv("Export", csv.path).getOrNull()!! }
        sync.startSync(source)
        waitUntil(timeoutMillis = 30_000) { sync.syncStates.value[source] is SyncState.CompletedState }
        export("Saltmarsh", "Ferry")
        sync.startSync(source)
        waitUntil(timeoutMillis = 30_000) { sync.syncStates.value[source] is SyncState.CancelledState }
        // The Sync tab opens the review; its back to Sync leaves it; the tab left and opened again opens it again.
        onNodeWithTag("ui-shell:shell:bottom-navigation:sync").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:sync-review").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("ui-shell:sync-review:back").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("compact-sync-tab").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("ui-shell:shell:bottom-navigation:library").performClick()
        onNodeWithTag("ui-shell:shell:bottom-navigation:sync").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:sync-review").fetchSemanticsNodes().isNotEmpty() }
        csv.delete()
    }

    @Test
    fun aListsPageListsItsTracksInTheListsOrder() = withShell { koin ->
        val db = koin.get<LibraryDatabase>()
        val tags = koin.get<TagRepository>()
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = "/music"))
        val (copper, saltmarsh) = listOf("Copper Lantern", "Saltmarsh Reverie").map { title ->
            db.trackDao.insert(TrackEntity(title = title)).also { db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = it, sourceId = folder, idAtSource = "$title.wav")) }
        }
        // Late Night holds Saltmarsh Reverie first, then Copper Lantern (the library's first track).
        runBlocking {
            val list = tags.createNewTag("Late Night", emptyList(), TagType.Playlist, emptyList()).getOrNull()!!.single()
            listOf(saltmarsh, copper).forEach { tags.addTagToTrack(it, null, list) }
        }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("compact-library-tile-all-playlists").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("compact-library-tile-all-playlists").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Late Night").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Late Night").performClick()
        fun top(title: String) = onAllNodesWithText(title).fetchSemanticsNodes().firstOrNull()?.boundsInRoot?.top
        waitUntil(timeoutMillis = 10_000) { top("Saltmarsh Reverie") != null && top("Copper Lantern") != null }
        waitUntil(timeoutMillis = 10_000) { top("Saltmarsh Reverie")!! < top("Copper Lantern")!! }
    }

    @Test
    fun theSyncTabsCombineCardOpensTheCombineReview() = withShell { koin ->
        // "Running" on a folder and on Spotify looks like one list on two sources.
        val db = koin.get<LibraryDatabase>()
        val tags = koin.get<TagRepository>()
        val track = db.trackDao.insert(TrackEntity(title = "Blue Monday"))
        listOf("LocalFolder", "Spotify").forEach { type ->
            val source = db.sourceInstanceDao.insert(SourceInstanceEntity(type = type))
            db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = track, sourceId = source, idAtSource = type))
        }
        runBlocking {
            koin.get<SourceRepository>().observeAll().first { it.size == 2 }.forEach { info ->
                tags.addTagToTrack(track, null, tags.createNewTag("Running", listOf(info.source), TagType.Playlist, emptyList()).getOrNull()!!.single())
            }
        }
        onNodeWithTag("ui-shell:shell:bottom-navigation:sync").performClick()
        onNodeWithTag("compact-sync-tab:nothing-to-review:scan").performClick()
        val review = CompactSyncTabTags.reviewTag(CompactSyncReviewKind.Combine)
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithTag(review).fetchSemanticsNodes().isNotEmpty() }
        // The Sync tab's badge counts the kinds waiting for review: the new lists' changes and the suggestion.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasStateDescription("2 to review")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(review).performClick()
        onNodeWithTag("ui-shell:shell:compact-page:combine-lists").assertIsDisplayed()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Running", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theSelectionBarsMergeAndPlaylistActOnTheSelectedTracks() = withShell { koin ->
        val db = koin.get<LibraryDatabase>()
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = "/music"))
        val ids = listOf("Archangel", "Teardrop").map { title ->
            db.trackDao.insert(TrackEntity(title = title)).also { db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = it, sourceId = folder, idAtSource = "$title.mp3")) }
        }
        runBlocking { koin.get<TagRepository>().createNewTag("Late Night", emptyList(), TagType.Playlist, emptyList()) }
        onNodeWithTag("compact-library-tile-all").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Teardrop").fetchSemanticsNodes().isNotEmpty() }
        val tracks = koin.get<TrackListViewModel>()
        tracks.selectTrackIds(ids.toSet())
        // Merge merges the two into the one kept, which stays selected; Playlist adds it to a list.
        onNodeWithText("Merge").performClick()
        onNodeWithTag("merge-tracks-confirm").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("1 selected").fetchSemanticsNodes().isNotEmpty() }
        val kept = tracks.getSelectedTrackIds().value.single()
        onNodeWithText("Playlist").performClick()
        // On the phone the lists open in a sheet.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Late Night").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Late Night").performClick()
        waitUntil(timeoutMillis = 10_000) { runBlocking { tracks.loadTrackById(kept) }?.tags.orEmpty().any { it.name == "Late Night" } }
    }

    @Test
    fun thePhonesFilterSheetsNarrowALibraryPageShowTheCountAndRemoveTheFilter() = withShell { koin ->
        val db = koin.get<LibraryDatabase>()
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = "/music"))
        listOf("Blue Monday", "Red Light").forEach { title ->
            val id = db.trackDao.insert(TrackEntity(title = title))
            db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = id, sourceId = folder, idAtSource = "$title.mp3"))
        }
        fun shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        // The library's page shows its bar (the compact context bar, the search row its leading slot); Filters opens the filter bar, Add filter the add-filter sheet.
        onNodeWithTag("compact-library-tile-all").performClick()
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
}
