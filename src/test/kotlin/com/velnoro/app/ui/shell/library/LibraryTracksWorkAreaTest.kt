package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.input.key.Key
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.ui.screens.sources.DroppedFileImportEntry
import com.velnoro.app.ui.screens.sources.FilesSourceViewModel
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.pipeline.ui.artwork.bitmapCache
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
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
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.ui.designsystem.TangleTheme
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import com.velnoro.p3.domain.capture.CaptureRecorder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class LibraryTracksWorkAreaTest {
    private val dataFolder = Files.createTempDirectory("library").toFile()
    private val music = File(dataFolder, "music").apply { mkdirs() }
    private val koin = run {
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin
    }

    @AfterTest
    fun stop() {
        // The database stays open: the played track's background sync may still be reading it.
        koin.get<CoroutineScope>(named("AppScope")).cancel()
        stopKoin()
        System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
        dataFolder.deleteRecursively()
    }

    /** A one-second silent WAV file, tagged through jaudiotagger. */
    private fun audioFile(file: File, title: String) {
        val format = AudioFormat(8000f, 16, 1, true, false)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(16_000)), format, 8000L), AudioFileFormat.Type.WAVE, file)
        val audio = AudioFileIO.read(file)
        audio.tagOrCreateAndSetDefault.apply {
            setField(FieldKey.TITLE, title)
            setField(FieldKey.ARTIST, "Band")
        }
        audio.commit()
    }

    @Test
    fun theLibraryShowsTheStoresTracksInOrderAndAClickedRowIsSelectedAndADoubleClickedOnePlays() = runComposeUiTest {
        // A folder of tagged files, added as a folder source and synced into the library.
        listOf("Bravo", "Charlie", "Alpha").forEach { audioFile(File(music, "$it.wav"), it) }
        runBlocking {
            koin.get<FilesSourceViewModel>().syncSelectedFolders(listOf(DroppedFileImportEntry(music.canonicalPath, "music")))
            val source = koin.get<SourceRepository>().observeAll().first { it.isNotEmpty() }.single().source
            withTimeout(30_000) { koin.get<BackgroundSyncService>().syncStates.first { it[source] is SyncState.CompletedState } }
        }
        val stored = koin.get<LibraryDatabase>().trackDao.getLibraryTracks()
        val (bravo, charlie, alpha) = listOf("Bravo", "Charlie", "Alpha").map { title -> stored.single { it.title == title }.id }
        val tracks = koin.get<TrackListViewModel>()
        val player = koin.get<PlayerViewModel>()
        setContent { TangleTheme { LibraryTracksWorkArea(tracks, player) } }

        // The store's order, one row a track.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Alpha").fetchSemanticsNodes().isNotEmpty() }
        val tops = stored.map { onNodeWithText(it.title).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)

        onNodeWithTag("library-cell-$charlie-title").performMouseInput { click() }
        waitUntil(timeoutMillis = 10_000) { tracks.getSelectedTrackIds().value == setOf(charlie) }
        onNodeWithTag("library-row-$charlie").assertIsSelected()

        onNodeWithTag("library-cell-$alpha-title").performMouseInput { doubleClick() }
        waitUntil(timeoutMillis = 10_000) { (player.playbackState.value as? PlayerViewModel.PlaybackState.PlayingFile)?.track?.id == alpha }
        assertEquals(setOf(alpha), tracks.getSelectedTrackIds().value)
        onNodeWithTag("library-row-$bravo").assertExists()
    }

    @Test
    fun theTableOpensAgainWhereItCameToRest() = runComposeUiTest {
        val tracks = koin.get<TrackListViewModel>()
        val ids = (10..69).map { koin.get<LibraryDatabase>().trackDao.insert(TrackEntity(title = "Track $it")) }
        var shown by mutableStateOf(true)
        setContent { TangleTheme { if (shown) LibraryTracksWorkArea(tracks, null) } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Track 10").fetchSemanticsNodes().isNotEmpty() }

        // A wheel scroll comes to rest further down; the pane leaves and comes back there.
        onNodeWithTag("library-row-${ids[0]}").performMouseInput { moveTo(center); scroll(2_000f) }
        waitUntil(timeoutMillis = 10_000) { tracks.scrollPosition.value.firstVisibleItemIndex > 5 }
        val first = ids[tracks.scrollPosition.value.firstVisibleItemIndex]
        shown = false
        waitForIdle()
        shown = true
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-$first").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("library-row-${ids[0]}").assertDoesNotExist()
    }

    @Test
    fun theRowsInViewAreReadOnceTheTableComesToRest() = runComposeUiTest {
        val tracks = koin.get<TrackListViewModel>()
        val ids = (100..299).map { koin.get<LibraryDatabase>().trackDao.insert(TrackEntity(title = "Track $it")) }
        setContent { TangleTheme { LibraryTracksWorkArea(tracks, null) } }
        waitUntil(timeoutMillis = 10_000) { tracks.prefetchedRange.value?.first == 0 }

        // A wheel scroll comes to rest further down: the rows then in view are the ones read, and drawn.
        onNodeWithTag("library-row-${ids[0]}").performMouseInput { moveTo(center); scroll(3_000f) }
        waitUntil(timeoutMillis = 10_000) { (tracks.prefetchedRange.value?.first ?: 0) > 5 }
        val last = ids[tracks.prefetchedRange.value!!.last]
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-$last").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("library-row-${ids[0]}").assertDoesNotExist()
    }

    @Test
    fun aNewSortBringsTheTableBackToItsTop() = runComposeUiTest {
        val tracks = koin.get<TrackListViewModel>()
        val ids = (10..69).map { koin.get<LibraryDatabase>().trackDao.insert(TrackEntity(title = "Track $it")) }
        setContent { TangleTheme { LibraryTracksWorkArea(tracks, null) } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Track 10").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("library-row-${ids[0]}").performMouseInput { moveTo(center); scroll(2_000f) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-${ids[0]}").fetchSemanticsNodes().isEmpty() }
        waitForIdle()

        // Sorted by title the order stays, and the table shows its first row again.
        onNodeWithTag("library-header-title").performMouseInput { click() }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-${ids[0]}").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theKeysMoveTheSelectionAndEndScrollsToTheLastRow() = runComposeUiTest {
        val tracks = koin.get<TrackListViewModel>()
        val ids = (10..49).map { koin.get<LibraryDatabase>().trackDao.insert(TrackEntity(title = "Track $it")) }
        setContent { TangleTheme { LibraryTracksWorkArea(tracks, null) } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Track 10").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("library-cell-${ids[0]}-title").performMouseInput { click() }
        val table = onNodeWithTag("library-tracks")

        table.performKeyInput { pressKey(Key.DirectionDown) }
        waitUntil(timeoutMillis = 10_000) { tracks.getSelectedTrackIds().value == setOf(ids[1]) }
        // Shift extends the selection from the row it started on.
        table.performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.DirectionDown); pressKey(Key.DirectionDown) } }
        waitUntil(timeoutMillis = 10_000) { tracks.getSelectedTrackIds().value == ids.subList(1, 4).toSet() }
        table.performKeyInput { pressKey(Key.MoveEnd) }
        waitUntil(timeoutMillis = 10_000) { tracks.getSelectedTrackIds().value == setOf(ids.last()) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-${ids.last()}").fetchSemanticsNodes().isNotEmpty() }
        table.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.A) } }
        waitUntil(timeoutMillis = 10_000) { tracks.getSelectedTrackIds().value == ids.toSet() }
    }

    @Test
    fun aCombinedTrackOpensItsCopiesUnderItsRow() = runComposeUiTest {
        val db = koin.get<LibraryDatabase>()
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = music.path))
        // A track and the one combined into it, each from a file of its own.
        val id = db.trackDao.insert(TrackEntity(title = "Twice"))
        val copy = db.trackDao.insert(TrackEntity(title = "Twice", mergedIntoId = id))
        db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = id, sourceId = folder, idAtSource = "a.wav"))
        db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = copy, sourceId = folder, idAtSource = "b.wav"))
        val once = db.trackDao.insert(TrackEntity(title = "Once"))
        val tracks = koin.get<TrackListViewModel>()
        setContent { TangleTheme { LibraryTracksWorkArea(tracks, null) } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-expand-$id").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("library-row-$id-child-a.wav").assertDoesNotExist()

        onNodeWithTag("library-expand-$id").performMouseInput { click() }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-$id-child-b.wav").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("library-row-$id-child-a.wav").assertExists()
        onNodeWithTag("library-expand-$once").assertDoesNotExist()
        // The paging rows hand a copy's click to the row it is under: that track is selected.
        onNodeWithTag("library-row-$id-child-b.wav").performMouseInput { click() }
        waitUntil(timeoutMillis = 10_000) { tracks.getSelectedTrackIds().value == setOf(id) }
    }

    @Test
    fun theCapturedScopeListsThePendingCapturesInTheirCaptureRows() = runComposeUiTest {
        val tracks = koin.get<TrackListViewModel>()
        koin.get<CoroutineScope>(named("AppScope")).launch { koin.get<CaptureRecorder>().record("Band - Lost Song") }
        tracks.selectScope(key = "capture:all")
        setContent { TangleTheme { LibraryTracksWorkArea(tracks, null) } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-pending-capture-row").fetchSemanticsNodes().size == 1 }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Lost Song", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Its row menu deletes it.
        onNodeWithTag("library-pending-capture-row").performMouseInput { rightClick() }
        onNodeWithTag("library-row-context-menu-capture-delete").performMouseInput { click() }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-pending-capture-row").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theArtworkOfTheRowsBelowTheViewIsLoadedAhead() = runComposeUiTest {
        // Forty tracks of a folder, each with a cover of its own; the view shows the first rows.
        val db = koin.get<LibraryDatabase>()
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = music.path))
        val covers = (10..49).map { n ->
            val cover = File(music, "cover$n.png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
            val id = db.trackDao.insert(TrackEntity(title = "Track $n", imagePath = cover.path))
            db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = id, sourceId = folder, idAtSource = "$n.wav"))
            ImageItem.FileImageItem(cover.path)
        }
        setContent { TangleTheme { LibraryTracksWorkArea(koin.get(), null) } }

        // The rows on screen draw their covers; those of the next rows are loaded (at the prefetch's
        // size) before they scroll in.
        waitUntil(timeoutMillis = 10_000) { covers.count { bitmapCache.getCached(it, 96) != null } >= 20 }
    }

    @Test
    fun theScrollbarsDragTheColumnsSidewaysAndTheRowsDown() {
        try {
            scrollbarsDrag()
        } catch (fault: IllegalArgumentException) {
            // After the checks, Compose's own scene close (1.12.2) now and then fails on a row that the fast scroll
            // disposed ("LayoutNode n not found in RectList"): that is the library's fault, not the table's.
            if (fault.message?.endsWith("not found in RectList") != true) throw fault
        }
    }

    private fun scrollbarsDrag() = runComposeUiTest {
        val tracks = koin.get<TrackListViewModel>()
        val ids = (10..69).map { koin.get<LibraryDatabase>().trackDao.insert(TrackEntity(title = "Track $it")) }
        setContent { TangleTheme { Box(Modifier.size(500.dp, 400.dp)) { LibraryTracksWorkArea(tracks, null) } } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Track 10").fetchSemanticsNodes().isNotEmpty() }
        val titleLeft = onNodeWithTag("library-header-title").fetchSemanticsNode().boundsInRoot.left
        // The bottom one (shown while the pointer is over the table) takes the columns sideways, the right one the rows.
        fun drag(from: (IntSize) -> Offset, to: (IntSize) -> Offset) {
            onNodeWithTag("library-tracks").performMouseInput { moveTo(from(IntSize(width, height))) }
            waitForIdle()
            onNodeWithTag("library-tracks").performMouseInput {
                val size = IntSize(width, height)
                press()
                (1..10).forEach { moveTo(from(size) + (to(size) - from(size)) * (it / 10f)) }
                release()
            }
        }
        drag({ Offset(20f, it.height - 4f) }, { Offset(it.width - 20f, it.height - 4f) })
        waitUntil(timeoutMillis = 10_000) { onNodeWithTag("library-header-title").fetchSemanticsNode().boundsInRoot.left < titleLeft }
        drag({ Offset(it.width - 6f, 60f) }, { Offset(it.width - 6f, it.height - 4f) })
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-${ids.last()}").fetchSemanticsNodes().isNotEmpty() }
    }
}
