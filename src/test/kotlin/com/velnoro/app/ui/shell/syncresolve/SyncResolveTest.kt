package com.velnoro.app.ui.shell.syncresolve

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.Dimensions
import com.velnoro.mobile.ui.shell.host.MobileShellExample
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.ui.screens.sources.DroppedFileImportEntry
import com.velnoro.app.ui.screens.sources.FilesSourceViewModel
import com.velnoro.dedupe.ui.screens.settings.LibrarySettingsViewModel
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TagEntity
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
import com.velnoro.p3.domain.analysis.AnalysisRepository
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.SyncResult
import com.velnoro.p3.domain.sync.SyncSnapshotView
import com.velnoro.p3.domain.sync.review.IgnoredSyncChange
import com.velnoro.p3.domain.sync.review.ReviewDecision
import com.velnoro.p3.domain.sync.review.ReviewRepository
import com.velnoro.p3.domain.sync.review.SyncChangeKind
import com.velnoro.p3.domain.sync.review.SyncChangeSide
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.ui.designsystem.TangleTheme
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.AfterTest
import kotlin.time.Duration.Companion.minutes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.p3.ui.testtags.TestTags
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class SyncResolveTest {
    private val dataFolder = Files.createTempDirectory("syncresolve").toFile()
    private val music = File(dataFolder, "music").apply { mkdirs() }
    private val koin = run {
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
            module {
                single<AnalysisRepository> { object : AnalysisRepository { override fun analyze(trackId: Long) {} } }
                single<AnalyticsTracker> {
                    object : AnalyticsTracker {
                        override val isBusy = MutableStateFlow(false)
                        override fun track(name: String, props: Map<String, Any?>) {}
                        override fun trackScreen(screen: String) {}
                    }
                }
            },
        ).koin
    }
    private val sync = koin.get<BackgroundSyncService>()

    @AfterTest
    fun stop() {
        runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
        koin.get<LibraryDatabase>().close()
        stopKoin()
        System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
        dataFolder.deleteRecursively()
    }

    /** A one-second silent WAV file with a title. */
    private fun audioFile(title: String) {
        val file = File(music, "$title.wav")
        val format = AudioFormat(8000f, 16, 1, true, false)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(16_000)), format, 8000L), AudioFileFormat.Type.WAVE, file)
        AudioFileIO.read(file).apply { tagOrCreateAndSetDefault.setField(FieldKey.TITLE, title) }.commit()
    }

    /** The folder dropped onto the window, synced into the library as the program does it. */
    private fun syncedFolder(): Source = runBlocking {
        koin.get<FilesSourceViewModel>().syncSelectedFolders(listOf(DroppedFileImportEntry(music.canonicalPath, "music")))
        val source = koin.get<SourceRepository>().observeAll().first { it.isNotEmpty() }.single().source
        ended(source) { it is SyncState.CompletedState }
        source
    }

    private suspend fun ended(source: Source, done: (SyncState) -> Boolean): SyncState = withTimeout(30_000) {
        sync.syncStates.first { states -> states[source]?.let(done) == true }.getValue(source)
    }

    @Test
    fun aSyncedFolderShowsInSyncAndResolveWithItsState() = runComposeUiTest {
        audioFile("Alpha")
        syncedFolder()
        setContent { TangleTheme { SyncResolveScreen() } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Files").fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("Synced").fetchSemanticsNodes().single()
    }

    @Test
    fun aReviewedSyncWaitsForTheUserAndTheirDecisionsAreApplied() = runBlocking {
        audioFile("Alpha")
        val folder = syncedFolder()
        // A new file, synced for review: the sync waits for the user.
        audioFile("Beta")
        sync.start(folder, SyncSnapshotView.Mode.Review)
        assertIs<SyncState.CancelledState>(ended(folder) { it !is SyncState.QueuedState && it !is SyncState.Completed })
        // The new track went into a list in Tangle; the user undoes that and ignores the change from now on.
        val tags = koin.get<TagRepository>()
        val mix = tags.createNewTag("Mix", listOf(folder), TagType.Playlist, emptyList()).getOrNull()!!.single()
        val beta = koin.get<LibraryDatabase>().trackDao.getLibraryTracks().single { it.title == "Beta" }.id
        tags.addTagToTrack(beta, null, mix)
        val decision = ReviewDecision(TagKeys.keyOf(mix), beta.toString(), SyncChangeSide.Tangle, SyncChangeKind.Add)
        val ignored = IgnoredSyncChange("mix-beta", folder.type, TagKeys.keyOf(mix), beta.toString(), listName = "Mix")
        sync.start(folder, SyncSnapshotView.Decisions(undoneChanges = setOf(decision), newlyIgnored = listOf(ignored)))

        val end = assertIs<SyncState.CompletedState>(ended(folder) { it is SyncState.CompletedState })
        assertEquals(setOf(beta), (end.result as SyncResult).updatedTrackIds)
        assertEquals(emptySet(), tags.getTrackIdsByTags(listOf(mix)).values.flatten().toSet())
        assertEquals(listOf(ignored), koin.get<ReviewRepository>().changesFor(folder.type).first())
    }

    /** Clicks Scan for duplicates once no scan or merge running holds it disabled. */
    private fun ComposeUiTest.scanWhenIdle() {
        val scan = hasText("Scan for duplicates") and isEnabled()
        waitUntil(timeoutMillis = 60_000) { onAllNodes(scan).fetchSemanticsNodes().isNotEmpty() }
        onNode(scan).performClick()
    }

    @Test
    fun theDuplicatesSectionScansAndMergesTheLikelyPairsOnceConfirmed() = runComposeUiTest(EmptyCoroutineContext, EmptyCoroutineContext, 3.minutes) {
        val db = koin.get<LibraryDatabase>()
        listOf("LocalFolder" to "Blue Monday.flac", "Spotify" to "spotify:track:1").forEach { (type, id) ->
            val source = db.sourceInstanceDao.insert(SourceInstanceEntity(type = type))
            val track = db.trackDao.insert(TrackEntity(title = "Blue Monday", artists = "New Order", durationSeconds = 448))
            db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = track, sourceId = source, idAtSource = id))
        }
        setContent { TangleTheme { SyncResolveScreen() } }
        scanWhenIdle()
        waitUntil(timeoutMillis = 150_000) { onAllNodesWithText("Auto-resolve 1").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Auto-resolve 1").performClick()
        onNodeWithText("Merge 1 duplicate").performClick()
        waitUntil(timeoutMillis = 20_000) { db.trackDao.getLibraryTracks().count { it.title == "Blue Monday" } == 1 }
    }

    @Test
    fun aPickedPairShowsItsAnalysisAndMergesFromIt() = runComposeUiTest {
        val db = koin.get<LibraryDatabase>()
        listOf(448 to "Blue Monday.flac", 450 to "spotify:track:1").forEachIndexed { index, (seconds, id) ->
            val source = db.sourceInstanceDao.insert(SourceInstanceEntity(type = if (index == 0) "LocalFolder" else "Spotify"))
            val track = db.trackDao.insert(TrackEntity(title = "Blue Monday", artists = "New Order", durationSeconds = seconds))
            db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = track, sourceId = source, idAtSource = id))
        }
        val duplicates = koin.get<LibrarySettingsViewModel>()
        setContent {
            TangleTheme {
                ResolveDuplicatesWorkArea(duplicates, duplicates::onMergeSuggestion, duplicates::onDismissSuggestion, duplicates::onKeepSeparate)
            }
        }
        scanWhenIdle()
        waitUntil(timeoutMillis = 60_000) { onAllNodesWithText("Blue Monday").fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("Blue Monday")[0].performClick()
        onNodeWithText("Same artist").assertExists()
        onNodeWithText("Lengths 2 s apart").assertExists()
        onNodeWithText("Merge & resolve").performScrollTo().performClick()
        waitUntil(timeoutMillis = 20_000) { db.trackDao.getLibraryTracks().count { it.title == "Blue Monday" } == 1 }
    }

    @Test
    fun onTheDesktopThePairsListStopsAtItsMaxWidth() = runComposeUiTest {
        val duplicates = koin.get<LibrarySettingsViewModel>()
        setContent { TangleTheme { Box(Modifier.requiredWidth(1200.dp)) { ResolveDuplicatesWorkArea(duplicates, {}, {}, {}) } } }
        onNodeWithTag("resolve-duplicates-pairs-list").assertWidthIsEqualTo(Dimensions.PairsList.maxWidth)
    }

    /** A Spotify export whose list Road changed at the source (the tracks after Alpha left it, Charlie came in): its sync waits for review, as every sync's does by default. */
    private fun reviewedExport(vararg leaving: String = arrayOf("Bravo")): Source = runBlocking {
        val csv = File(dataFolder, "export.csv")
        fun export(vararg rows: String) = csv.writeText("Track URI,Track Name,Artist Name(s),Playlist Name\n" + rows.joinToString("") { "spotify:track:$it,$it,Ann,Road\n" })
        export("Alpha", *leaving)
        val source = koin.get<SourceRepository>().createSpotifyCsv("Export", csv.path).getOrNull()!!
        sync.startSync(source)
        ended(source) { it is SyncState.CompletedState }
        export("Alpha", "Charlie")
        sync.startSync(source)
        ended(source) { it is SyncState.CancelledState }
        source
    }

    /** The review of Road's sync (Bravo and Delta left it at the source) ignores Delta's leaving, and is applied. */
    private fun ComposeUiTest.ignoredRemovalOfDelta(): Pair<Source, String> {
        val source = reviewedExport("Bravo", "Delta")
        setContent { TangleTheme { SyncResolveScreen() } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Road").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Expand").performClick()
        val delta = koin.get<LibraryDatabase>().trackDao.getLibraryTracks().single { it.title == "Delta" }.id.toString()
        onNodeWithTag(TestTags.syncMenuUndo(delta)).performClick()
        onNodeWithTag(TestTags.syncRowMenuIgnore(delta)).performClick()
        onNodeWithText("Apply changes").performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Apply changes").fetchSemanticsNodes().isEmpty() }
        runBlocking { ended(source) { it is SyncState.CompletedState } }
        return source to delta
    }

    private fun roadTitles() = koin.get<LibraryDatabase>().query("SELECT t.title FROM tag_entries e JOIN tags g ON g.id = e.tag_id JOIN tracks t ON t.id = e.track_id WHERE g.name = 'Road'") { it.getString(1) }

    @Test
    fun aSyncedListsChangesAreReviewedInTheMergeDialogAndAnUndoneAddIsIgnoredFromThenOn() = runComposeUiTest {
        val source = reviewedExport()
        setContent { TangleTheme { SyncResolveScreen() } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Road").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Expand").performClick()
        onNodeWithText("Bravo \u2013 Ann").assertExists()
        onNodeWithText("Removed in ${source.displayName}").assertExists()
        val charlie = koin.get<LibraryDatabase>().trackDao.getLibraryTracks().single { it.title == "Charlie" }.id
        onNodeWithTag("ui-shell:sync-review:undo:$charlie").performClick()
        onNodeWithText("Don\u2019t sync this change again").performClick()
        onNodeWithTag("ui-shell:sync-review:undo-dialog:confirm").performClick()
        onNodeWithText("Apply changes").performClick()
        runBlocking { ended(source) { it is SyncState.CompletedState } }
        assertEquals(listOf("Alpha"), roadTitles())
        assertEquals(listOf("Charlie"), runBlocking { koin.get<ReviewRepository>().changesFor(source.type).first() }.map { it.trackTitle })
    }

    @Test
    fun anUndoneAndAnIgnoredRemovalStayInTheListOnceApplied() = runComposeUiTest {
        val source = reviewedExport("Bravo", "Delta")
        setContent { TangleTheme { SyncResolveScreen() } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Road").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Expand").performClick()
        val (bravo, delta) = listOf("Bravo", "Delta").map { title -> koin.get<LibraryDatabase>().trackDao.getLibraryTracks().single { it.title == title }.id.toString() }
        // Bravo's leaving is undone, Delta's ignored; Charlie's coming in is kept.
        onNodeWithTag(TestTags.syncUndo(bravo)).performClick()
        onNodeWithTag("ui-shell:sync-review:undo-dialog:confirm").performClick()
        onNodeWithTag(TestTags.syncMenuUndo(delta)).performClick()
        onNodeWithTag(TestTags.syncRowMenuIgnore(delta)).performClick()
        onNodeWithText("Apply changes").performClick()
        runBlocking { ended(source) { it is SyncState.CompletedState } }
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta"), roadTitles().sorted())
    }

    @Test
    fun aListsSyncAfterAReviewThatIgnoredARemovalKeepsThatTrackInItsList() = runComposeUiTest {
        val (source, delta) = ignoredRemovalOfDelta()
        // Echo came into Road at the source since. Opening Road syncs its source, which waits for review as the source's own sync does: Delta stays from the start, shown as ignored.
        File(dataFolder, "export.csv").appendText("spotify:track:Echo,Echo,Ann,Road\n")
        val road = runBlocking { koin.get<TagRepository>().getAllTagsForSource(source).getOrNull()!!.single { it.name == "Road" } }
        koin.get<TrackListViewModel>().selectScope(TrackScope.PlaylistScope(road), "source-child:playlist:${TagKeys.keyOf(road)}")
        runBlocking { ended(source) { it is SyncState.CancelledState } }
        assertEquals(listOf("Alpha", "Charlie", "Delta", "Echo"), roadTitles().sorted())
        // Sync all and the source's own Sync leave that review waiting: a new sync would find Road written already and delete Delta.
        sync.startSyncAll()
        sync.startSyncOf(listOf(source))
        assertIs<SyncState.CancelledState>(sync.syncStates.value[source])
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Apply changes").fetchSemanticsNodes().isNotEmpty() }
        // Show again on Delta's ignored row, then Apply: its leaving goes through and the ignore is gone.
        onNodeWithTag("ui-shell:sync-review:not-synced:header").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(TestTags.syncShowAgain(delta)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(TestTags.syncShowAgain(delta)).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(TestTags.syncShowAgain(delta)).fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Apply changes").performClick()
        runBlocking { ended(source) { it is SyncState.CompletedState } }
        assertEquals(listOf("Alpha", "Charlie", "Echo"), roadTitles().sorted())
        assertEquals(emptyList(), koin.get<ReviewRepository>().ignoredChangesFor(source.type))
    }

    @Test
    fun aSyncThatFindsOnlyAnIgnoredRemovalKeepsThatTrackInItsListAndWaitsForNoReview() = runComposeUiTest {
        val (source, delta) = ignoredRemovalOfDelta()
        // Nothing changed at the source since: under Review every sync, its next sync finds only Delta's ignored leaving and ends up to date.
        sync.startSync(source)
        assertIs<SyncState.CompletedState>(runBlocking { ended(source) { it !is SyncState.QueuedState && it !is SyncState.Completed } })
        assertEquals(listOf("Alpha", "Charlie", "Delta"), roadTitles().sorted())
    }

    @Test
    fun thePhonesSyncTabListsTheSources() = runComposeUiTest {
        audioFile("Alpha")
        syncedFolder()
        setContent { MobileShellExample() }
        onNodeWithTag("ui-shell:shell:bottom-navigation:sync").performClick()
        onNodeWithTag("compact-sync-tab").assertIsDisplayed()
        // The folder's row shows under Sources.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Files").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Sources").assertIsDisplayed()
    }

    @Test
    fun aWaitingReviewIsWalkedOnThePhonesSyncTabAndTheTabsReviewChangesOpensTheChangeReview() = runComposeUiTest {
        reviewedExport()
        // A list renamed in the app waits for the next sync of its source: the Sync tab's Review changes card counts it.
        val db = koin.get<LibraryDatabase>()
        val rekordbox = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "Rekordbox", location = "/rb"))
        db.tagDao.insert(TagEntity(sourceId = rekordbox, idAtSource = "p1", name = "Set", type = "Playlist", platformListKind = "playlist", state = "PendingRename"))
        setContent { MobileShellExample() }
        onNodeWithTag("ui-shell:shell:bottom-navigation:sync").performClick()
        // The export's sync waits for its review: the tab shows it, on the pager's After sync page.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("review-changes-pager").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Road").performClick()
        val charlie = db.trackDao.getLibraryTracks().single { it.title == "Charlie" }.id.toString()
        onNodeWithTag(TestTags.syncMenuUndo(charlie)).performClick()
        onNodeWithTag(TestTags.syncRowMenuUndo(charlie)).performClick()
        onNodeWithTag("ui-shell:sync-review:undo-dialog:confirm").performClick()
        onNodeWithTag("ui-shell:sync-review:apply").performClick()
        waitUntil(timeoutMillis = 10_000) { roadTitles() == listOf("Alpha") }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(CompactSyncTabTags.reviewTag(CompactSyncReviewKind.Changes)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(CompactSyncTabTags.reviewTag(CompactSyncReviewKind.Changes)).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Set").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("review-changes-pager").assertIsDisplayed()
    }

    @Test
    fun openingAListKeepsItsSourcesWaitingReview() = runBlocking {
        val source = reviewedExport()
        val road = koin.get<TagRepository>().getAllTagsForSource(source).getOrNull()!!.single { it.name == "Road" }
        koin.get<TrackListViewModel>().selectScope(TrackScope.PlaylistScope(road), "source-child:playlist:${TagKeys.keyOf(road)}")
        assertEquals(null, withTimeoutOrNull(3_000) { sync.syncStates.first { it[source] !is SyncState.CancelledState } })
    }
}
