package com.velnoro.app

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import com.velnoro.app.ui.shell.onboarding.skipOnboarding
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.di.analyticsModule
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.applink.AppLinkRouter
import com.velnoro.p3.domain.links.PendingLinkRepository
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
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.sync.collection.CollectionSyncAccountSwitchGate
import com.velnoro.p3.domain.undo.UndoController
import com.velnoro.p3.domain.undo.UndoableAction
import com.velnoro.p3.domain.sync.collection.CollectionSyncAccountSwitchGate.Choice
import com.velnoro.p3.domain.sync.collection.CollectionSyncAccountSwitchGate.GateState
import com.velnoro.p3.ui.shell.about.AboutArtworkMode
import com.velnoro.p3.ui.shell.about.AboutViewModel
import com.velnoro.p3.ui.testtags.TestTags
import java.io.File
import java.nio.file.Files
import java.io.ByteArrayInputStream
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.platform.sync.SyncState
import kotlin.test.Test
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import com.velnoro.server.ServiceTrack
import com.velnoro.server.AppServerStub
import com.velnoro.p3.platform.spotify.api.SpotifyAuth
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.core.PlaylistEntryRef
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.assertTextContains
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.core.module.Module
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class AppTest {
    private val librarySearch = hasSetTextAction() and hasAnyAncestor(hasTestTag("context-bar:search"))

    /** App inside the DI modules Main starts (and [extra] ones), over a library in a temporary data folder. */
    private fun withApp(vararg extra: Module, block: ComposeUiTest.() -> Unit) {
        val dataFolder = Files.createTempDirectory("app").toFile()
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        val koin = initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule, *extra,
        ).koin.also { it.skipOnboarding() }
        try {
            runComposeUiTest {
                setContent { App(null, {}, {}) }
                block()
            }
        } finally {
            // The program's work ends before its database closes: a read under way finishes first.
            runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
            koin.getOrNull<LibraryDatabase>()?.close()
            stopKoin()
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            dataFolder.deleteRecursively()
        }
    }

    @Test
    fun theShellNavigatesItsWorkspacesAndEscClosesSettings() = withApp {
        onNodeWithText("Primary browsing and organization workspace.").assertIsDisplayed()

        // Sync & resolve opens Resolve duplicates under it, and the way back returns to it.
        onNodeWithTag(TestTags.sidebarItem("workspace:sync-&-resolve")).performClick()
        onNodeWithText("Resolve Duplicates").performClick()
        onNodeWithText("Review possible duplicate tracks and decide what to do with them.").assertIsDisplayed()
        onNodeWithContentDescription("Back to Sync & resolve").performClick()
        onNodeWithText("Maintenance workspace for sync review and duplicate resolution.").assertIsDisplayed()

        // Settings opens as a dialog over the workspace; Esc closes it.
        onNodeWithTag(TestTags.sidebarItem("workspace:settings")).performClick()
        onNodeWithTag("ui-shell:shell:settings-dialog").assertIsDisplayed()
        onNodeWithTag("ui-shell:shell").performKeyInput { pressKey(Key.Escape) }
        onNodeWithTag("ui-shell:shell:settings-dialog").assertDoesNotExist()
    }

    @Test
    fun theLibrarysContextBarSearchesTheTableAndOpensItsFilters() = withApp {
        val tracks = GlobalContext.get().get<LibraryDatabase>().trackDao
        listOf("Blue Monday", "Red Light").forEach { tracks.insert(TrackEntity(title = it)) }
        onNodeWithText("Sync all").assertIsDisplayed()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Red Light").fetchSemanticsNodes().isNotEmpty() }

        onNode(librarySearch).performTextInput("blue")
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Red Light").fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Blue Monday").assertIsDisplayed()
        onNodeWithTag("context-filter-bar").assertDoesNotExist()
        onNodeWithTag("context-bar:filters").performClick()
        onNodeWithTag("context-filter-bar:add").assertIsDisplayed()
    }

    @Test
    fun theLibrarysContextBarCountsTheChangesWaitingInItsSourcesAndReviewsThem() = withApp {
        val koin = GlobalContext.get()
        val db = koin.get<LibraryDatabase>()
        // An export's list changed at its source since its first sync (Bravo left, Charlie came): the sync waits for the review.
        val csv = File(System.getProperty(DatabaseLocation.DATA_DIR_PROPERTY), "export.csv")
        fun export(vararg rows: String) = csv.writeText("Track URI,Track Name,Artist Name(s),Playlist Name\n" + rows.joinToString("") { "spotify:track:$it,$it,Ann,Road\n" })
        val sync = koin.get<BackgroundSyncService>()
        val export = runBlocking { koin.get<SourceRepository>().createSpotifyCsv("Export", csv.path).getOrNull()!! }
        fun syncEnds(done: (SyncState?) -> Boolean) = waitUntil(timeoutMillis = 30_000) { done(sync.syncStates.value[export]) }
        export("Alpha", "Bravo")
        sync.startSync(export)
        syncEnds { it is SyncState.CompletedState }
        export("Alpha", "Charlie")
        sync.startSync(export)
        syncEnds { it is SyncState.CancelledState }
        // A list of the export renamed in the app is not counted while the export's review waits, as the bar's badge counts.
        val old = db.tagDao.insert(TagEntity(sourceId = export.id, idAtSource = "x1", name = "Old", type = "Playlist", platformListKind = "playlist", state = "PendingRename"))
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "Rekordbox", location = "/rb"))
        // A list renamed in the app waits for the next sync to write it to its source.
        db.tagDao.insert(TagEntity(sourceId = folder, idAtSource = "p1", name = "Set", type = "Playlist", platformListKind = "playlist", state = "PendingRename"))
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("1 change in 1 source").fetchSemanticsNodes().isNotEmpty() }
        // Taken away again, so the review below holds the export's synced list alone.
        db.tagDao.delete(old)
        // Its Review changes badge opens the review of the sources' changes: the renamed list, and the export's synced list.
        onNodeWithTag("context-bar:changes-badge").performClick()
        onNodeWithTag(TestTags.changeSource("Rekordbox:$folder")).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Renamed in Tangle").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(TestTags.changeSource("${export.type.name}:${export.id}")).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Road").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Expand").performClick()
        // Charlie's coming in is undone; Sync applies it: the list holds Alpha alone.
        val charlie = db.trackDao.getLibraryTracks().single { it.title == "Charlie" }.id
        onNodeWithTag("ui-shell:sync-review:undo:$charlie").performClick()
        // Behind the review, the list is open in the Library's table, with Charlie (opening it leaves the export's review waiting).
        val list = runBlocking { koin.get<TagRepository>().getAllTagsForSource(export).getOrNull()!!.single { it.name == "Road" } }
        koin.get<TrackListViewModel>().selectScope(TrackScope.PlaylistScope(list), "source-child:playlist:${TagKeys.keyOf(list)}")
        val charlieRow = SemanticsMatcher("Charlie's row") { it.config.getOrNull(SemanticsProperties.TestTag) == "library-row-$charlie" }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(charlieRow).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("Sync") and !hasTestTag("context-bar:sync")).performClick()
        val road = { db.query("SELECT t.title FROM tag_entries e JOIN tags g ON g.id = e.tag_id JOIN tracks t ON t.id = e.track_id WHERE g.name = 'Road'") { it.getString(1) } }
        waitUntil(timeoutMillis = 30_000) { road() == listOf("Alpha") }
        // The open list's table reads its rows again: Charlie's is gone.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(charlieRow).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theRainFallsWhileTheLibrarysSearchReadsTheArtworksName() = withApp {
        // The rain loops for good, so the clock moves only when the test says.
        mainClock.autoAdvance = false
        onNode(librarySearch).performTextInput("The Cruz")
        mainClock.advanceTimeBy(500)
        onNodeWithTag("ui-shell:secret-rain").assertExists()
        onNode(librarySearch).performTextClearance()
        mainClock.advanceTimeBy(500)
        onNodeWithTag("ui-shell:secret-rain").assertDoesNotExist()
    }

    @Test
    fun theDesignSystemWorkspaceShowsTheGalleryPages() = withApp {
        // The Sauce Boss card's motion loops for good, so the clock moves only when the test says.
        mainClock.autoAdvance = false
        onNodeWithTag(TestTags.sidebarItem("workspace:design-system")).performClick()
        mainClock.advanceTimeBy(1_000)
        onNodeWithTag("table-cells-gallery").assertIsDisplayed()
        onNodeWithTag("tangle-logo-symbol-gallery").assertExists()
        onNodeWithTag("sauce-boss-card-gallery").assertExists()
        onAllNodesWithTag("AccountFooter").onFirst().assertExists()
        // The phone pages: the mini player in each of its four states, the selection bar and Combine lists' review.
        onAllNodesWithTag("compact-mini-player").assertCountEquals(4)
        onAllNodesWithTag("compact-selection-header").onFirst().assertExists()
        onNodeWithTag("ui-shell:compact-combine-review").assertExists()
    }

    @Test
    fun theShortcutsFocusTheLibrarySearchOpenSearchEverywhereAndUndoTheLastChange() = withApp {
        val shell = onNodeWithTag("ui-shell:shell")
        // Ctrl+F focuses the Library's search; Ctrl+Shift+F opens Search everywhere with its text, Esc closes it.
        shell.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.F) } }
        onNode(librarySearch).assertIsFocused()
        onNode(librarySearch).performTextInput("xtal")
        shell.performKeyInput { withKeyDown(Key.CtrlLeft) { withKeyDown(Key.ShiftLeft) { pressKey(Key.F) } } }
        onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("search-everywhere"))).assertTextContains("xtal")
        onNodeWithTag("search-everywhere").performKeyInput { pressKey(Key.Escape) }
        onNodeWithTag("search-everywhere").assertDoesNotExist()

        var undone = 0
        GlobalContext.get().get<UndoController>().offer(object : UndoableAction {
            override val key = "renamed"
            override suspend fun undo(): Boolean { undone++; return true }
        })
        shell.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        waitUntil(timeoutMillis = 10_000) { undone == 1 }
        // Nothing is left to undo, so the next Ctrl+Z is not the shell's.
        shell.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        waitForIdle()
        assertEquals(1, undone)
    }

    @Test
    fun aPostedNotificationShowsOverTheShellAndItsActionRunsAndDismissesIt() = withApp {
        val sink = GlobalContext.get().get<FeedbackSink>()
        var undone = 0
        sink.post(FeedbackMessage(id = "deleted", title = "Track deleted", actionLabel = "Undo", onAction = { undone++ }))

        onNodeWithText("Track deleted").assertIsDisplayed()
        onNodeWithText("Undo").performClick()
        assertEquals(1, undone)
        waitForIdle()
        assertEquals(emptyList(), sink.feedbacks.value)
        onNodeWithText("Track deleted").assertDoesNotExist()
    }

    @Test
    fun theAboutRequestShowsTheAboutDialogAndTheCopyrightSwitchesItsArtwork() = withApp {
        val about = GlobalContext.get().get<AboutViewModel>()
        // The artwork drifts on every frame, so the clock moves only when the test says.
        mainClock.autoAdvance = false
        about.loadNextPage()
        mainClock.advanceTimeBy(1_000)

        onNodeWithTag("ui-shell:bare-dialog").assertIsDisplayed()
        onNodeWithText("test").assertIsDisplayed()
        onNodeWithText("© 2026 Northwind Labs").performClick()
        assertEquals(AboutArtworkMode.Gallery, about.uiState.value.artworkMode)
    }

    @Test
    fun anotherAccountsLibraryAsksWhatBecomesOfItAndNotNowParksTheQuestion() {
        val applied = MutableStateFlow<Choice?>(null)
        val gate = object : CollectionSyncAccountSwitchGate {
            override fun state() = MutableStateFlow(GateState(signedInUid = "ann@example.org", linkedUid = "bob@example.org"))
            override suspend fun applyChoice(choice: Choice): Boolean { applied.value = choice; return false }
        }
        withApp(module { single<CollectionSyncAccountSwitchGate> { gate } }) {
            val dialog = "ui-shell:account-switch-dialog"
            onNodeWithTag(dialog).assertIsDisplayed()
            onNodeWithText("Not now").performClick()
            onNodeWithTag(dialog).assertDoesNotExist()

            // The question waits as a notification until the user chooses.
            onNodeWithText("Choose").performClick()
            onNodeWithTag("$dialog:replace").performClick()
            onNodeWithTag("$dialog:confirm").performClick()
            waitUntil(timeoutMillis = 10_000) { applied.value == Choice.REPLACE_FROM_CLOUD }
        }
    }

    @Test
    fun twoTracksSelectedInTheLibraryMergeFromTheInspectorAndTheMergedOneSplitsAgain() = withApp {
        val db = GlobalContext.get().get<LibraryDatabase>()
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = "/music"))
        val ids = listOf("Blue Monday", "Blue Monday (Live)").map { title ->
            db.trackDao.insert(TrackEntity(title = title)).also { db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = it, sourceId = folder, idAtSource = "$title.flac")) }
        }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Blue Monday (Live)").fetchSemanticsNodes().isNotEmpty() }
        GlobalContext.get().get<TrackListViewModel>().selectTrackIds(ids.toSet())

        onNodeWithText("Merge tracks").performClick()
        onNodeWithTag("merge-tracks-confirm").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Blue Monday (Live)").fetchSemanticsNodes().isEmpty() }
        // The Library's header counts the tracks the table now holds.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("1 track").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Split track").performScrollTo().performClick()
        onNodeWithTag("split-tracks-confirm").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Blue Monday (Live)").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun searchEverywhereFindsATrackAtAServiceAndPutsItInAList() {
        val server = AppServerStub.start()
        System.setProperty("spotify.api.url", "${server.url}/spotify")
        server.serviceAccounts.add("spotify", "s", "Ann")
        server.serviceAccounts.addTrack("spotify", ServiceTrack("1", "Xtal", "Aphex Twin", durationSeconds = 294))
        try {
            withApp {
                val koin = GlobalContext.get()
                koin.get<SpotifyAuth>().signIn("s")
                val database = koin.get<LibraryDatabase>()
                val folder = database.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = "/music"))
                database.tagDao.insert(TagEntity(sourceId = folder, idAtSource = "late", name = "Late Night", type = "Playlist", platformListKind = "playlist"))
                onNodeWithTag("ui-shell:shell").performKeyInput { withKeyDown(Key.CtrlLeft) { withKeyDown(Key.ShiftLeft) { pressKey(Key.F) } } }
                onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("search-everywhere"))).performTextInput("xtal")
                // The overlay searches once the query has rested for its debounce.
                mainClock.advanceTimeBy(500)
                // The overlay's dismissing backdrop merges what it holds: its rows are read unmerged.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithTag("search-everywhere-result-row", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithContentDescription("Add to list", useUnmergedTree = true).performClick()
                onNodeWithText("Late Night", useUnmergedTree = true).performClick()
                val tags = koin.get<TagRepository>()
                fun holds(name: String) = runBlocking { tags.getRankedTags().first().singleOrNull { it.name == name }?.let { tags.getTrackIdsByTags(listOf(it)).values.single() }.orEmpty().isNotEmpty() }
                waitUntil(timeoutMillis = 30_000) { holds("Late Night") }
                // The picker (still open) creates a list: its Create playlist opens the create-list dialog, named as searched.
                val search = hasTestTag("search-everywhere-playlist-search")
                onNode(hasSetTextAction() and (search or hasAnyAncestor(search)), useUnmergedTree = true).performTextInput("Tour")
                onNodeWithTag("search-everywhere-create-playlist", useUnmergedTree = true).performClick()
                // The service's source (a folder can't hold a new list; the library's own source is offered too).
                val spotify = SemanticsMatcher("a source") { it.config.getOrNull(SemanticsProperties.TestTag).orEmpty().startsWith("create-list-source:") } and hasText("Spotify")
                waitUntil(timeoutMillis = 10_000) { onAllNodes(spotify).fetchSemanticsNodes().isNotEmpty() }
                onNode(spotify).performClick()
                onNode(hasText("Create playlist") and hasAnyAncestor(isDialog())).performClick()
                waitUntil(timeoutMillis = 30_000) { holds("Tour") }
            }
        } finally {
            System.clearProperty("spotify.api.url")
            server.close()
        }
    }

    @Test
    fun aHostLinkOpensTheSubscriptionAndWelcomesTheGuestToTheHostsCollection() {
        val server = AppServerStub.start()
        server.guestCollections.add("ann-night", "Ann", 42, listOf("bandcamp", "spotify"))
        System.setProperty("app.server.url", server.url)
        try {
            withApp {
                // The subscription page's spinner turns while its offer loads, so the clock moves only when the test says.
                mainClock.autoAdvance = false
                GlobalContext.get().get<AppLinkRouter>().offer("tangle://guest/ann-night")
                waitUntil(timeoutMillis = 10_000) { mainClock.advanceTimeBy(100); onAllNodesWithText("Welcome to Ann\u2019s collection").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag("ui-shell:shell:settings-dialog").assertExists()
                onNodeWithText("Connect Spotify").performClick()
                mainClock.advanceTimeBy(500)
                onNodeWithTag("guest-collection-welcome").assertDoesNotExist()
                assertEquals(null, GlobalContext.get().get<PendingLinkRepository>().pendingLink.value)
            }
        } finally {
            System.clearProperty("app.server.url")
            server.close()
        }
    }

    @Test
    fun theLibrarysKeysMoveTheSelectionAndANewSortShowsTheTableFromItsTop() = withApp {
        val db = GlobalContext.get().get<LibraryDatabase>()
        val ids = (10..39).map { db.trackDao.insert(TrackEntity(title = "Track $it", album = "Album ${it % 4}")) }
        val tracks = GlobalContext.get().get<TrackListViewModel>()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Track 10").fetchSemanticsNodes().isNotEmpty() }
        fun shown(id: Long) = onAllNodesWithTag("library-row-$id").fetchSemanticsNodes().isNotEmpty()

        // A clicked row, then Down, Shift+Down and Ctrl+A move and extend the selection.
        onNodeWithTag("library-cell-${ids[1]}-title").performMouseInput { click() }
        waitUntil(timeoutMillis = 10_000) { tracks.getSelectedTrackIds().value == setOf(ids[1]) }
        val shell = onNodeWithTag("ui-shell:shell")
        shell.performKeyInput { pressKey(Key.DirectionDown) }
        waitUntil(timeoutMillis = 10_000) { tracks.getSelectedTrackIds().value == setOf(ids[2]) }
        shell.performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.DirectionDown) } }
        waitUntil(timeoutMillis = 10_000) { tracks.getSelectedTrackIds().value == setOf(ids[2], ids[3]) }
        shell.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.A) } }
        waitUntil(timeoutMillis = 10_000) { tracks.getSelectedTrackIds().value == ids.toSet() }

        // Sorted by album, then descending: the table shows each order's first row.
        onNodeWithTag("library-header-album").performMouseInput { click() }
        waitUntil(timeoutMillis = 10_000) { shown(ids[2]) }
        onNodeWithTag("library-header-album").performMouseInput { click() }
        waitUntil(timeoutMillis = 10_000) { shown(ids[1]) && !shown(ids[2]) }
    }

    @Test
    fun deleteInATagsViewTakesTheSelectedTrackOutOfTheTag() = withApp {
        val koin = GlobalContext.get()
        val tags = koin.get<TagRepository>()
        val (blue, red) = listOf("Blue Monday", "Red Light").map { koin.get<LibraryDatabase>().trackDao.insert(TrackEntity(title = it)) }
        val chill = runBlocking { tags.createNewTag("Chill", emptyList(), TagType.Tag, emptyList()).getOrNull()!!.single().also { tag -> listOf(blue, red).forEach { tags.addTagToTrack(it, null, tag) } } }
        fun held() = runBlocking { tags.getTrackIdsByTags(listOf(chill)).values.single() }.toSet()
        // The sidebar's Lists tab opens the tag; Delete on its selected track takes the track out of the tag alone.
        onNodeWithTag("ui-shell:sidebar:toolbar:mode:lists").performClick()
        val row = TestTags.sidebarItem("source-child:tag:${TagKeys.keyOf(chill)}")
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(row).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(row).performClick()
        // The library's rows show the same tracks: the row is clicked once the tag's view holds the table (which clears the selection).
        waitUntil(timeoutMillis = 10_000) { (koin.get<TrackListViewModel>().trackScope.value as? TrackScope.SourceScope)?.childKey == TagKeys.keyOf(chill) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-cell-$blue-title").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("library-cell-$blue-title").performMouseInput { click() }
        waitUntil(timeoutMillis = 10_000) { koin.get<TrackListViewModel>().getSelectedTrackIds().value == setOf(blue) }
        onNodeWithTag("ui-shell:shell").performKeyInput { pressKey(Key.Delete) }
        waitUntil(timeoutMillis = 10_000) { held() == setOf(red) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-$blue").fetchSemanticsNodes().isEmpty() }
        assertEquals(2, koin.get<LibraryDatabase>().trackDao.getLibraryTracks().size)
        // A notice tells of it and the selection is let go; the notice's Undo puts the track back into the tag.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Undo").fetchSemanticsNodes().isNotEmpty() && koin.get<TrackListViewModel>().getSelectedTrackIds().value.isEmpty() }
        onNodeWithText("Undo").performClick()
        waitUntil(timeoutMillis = 10_000) { held() == setOf(blue, red) }
    }

    @Test
    fun aPlaylistsViewTakesTheKeysAndDeleteTakesOutTheSelectedRowsUntilUndone() = withApp {
        val koin = GlobalContext.get()
        val tags = koin.get<TagRepository>()
        val tracks = koin.get<TrackListViewModel>()
        val ids = listOf("Alpha", "Bravo", "Charlie").map { koin.get<LibraryDatabase>().trackDao.insert(TrackEntity(title = it)) }
        val trip = runBlocking {
            tags.createNewTag("Road Trip", emptyList(), TagType.Playlist, emptyList()).getOrNull()!!.single()
                .also { tags.addPlaylistEntries(ids.map { PlaylistEntryRef(it, null) }, it) }
        }
        fun entries() = runBlocking { tags.getPlaylistPositionsForTag(trip) }.map { it.trackId }
        // The sidebar's Lists tab opens the playlist in its own view; a click selects a row and Down moves the selection.
        onNodeWithTag("ui-shell:sidebar:toolbar:mode:lists").performClick()
        val row = TestTags.sidebarItem("source-child:playlist:${TagKeys.keyOf(trip)}")
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(row).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(row).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-${ids[0]}-0").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("library-row-${ids[0]}-0").performMouseInput { click() }
        waitUntil(timeoutMillis = 10_000) { tracks.getSelectedTrackIds().value == setOf(ids[0]) }
        val shell = onNodeWithTag("ui-shell:shell")
        shell.performKeyInput { pressKey(Key.DirectionDown) }
        waitUntil(timeoutMillis = 10_000) { tracks.getSelectedTrackIds().value == setOf(ids[1]) }
        shell.performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.DirectionUp) } }
        waitUntil(timeoutMillis = 10_000) { tracks.getSelectedTrackIds().value == setOf(ids[0], ids[1]) }
        // Delete takes the selected rows out of the list; the message's Undo puts them back where they were.
        shell.performKeyInput { pressKey(Key.Delete) }
        waitUntil(timeoutMillis = 10_000) { entries() == listOf(ids[2]) }
        onNodeWithText("Undo").performClick()
        waitUntil(timeoutMillis = 10_000) { entries() == ids }
    }

    @Test
    fun aFolderThatCantBeReadIsToldOfAndEditSourceOpensItsSettings() = withApp {
        val koin = GlobalContext.get()
        val id = koin.get<LibraryDatabase>().sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", name = "Gone", location = "/no/such/folder"))
        koin.get<BackgroundSyncService>().startSyncOf(listOf(Source.File.LocalFolder(id, "Gone", "/no/such/folder")))
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Couldn\u2019t access \u201cGone\u201d folder").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Edit source").performClick()
        onNodeWithTag("ui-shell:shell:settings-dialog").assertIsDisplayed()
    }

    @Test
    fun aSourcesSyncSyncsItsFolder() = withApp {
        val music = Files.createTempDirectory("music").toFile()
        GlobalContext.get().get<LibraryDatabase>().sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", name = "Music", location = music.path))
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(16_000)), AudioFormat(8000f, 16, 1, true, false), 8000L), AudioFileFormat.Type.WAVE, java.io.File(music, "Fresh.wav"))
        // The Files row's context bar syncs its folders: the new file comes in.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(TestTags.sidebarItem("source:files")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(TestTags.sidebarItem("source:files")).performClick()
        onNodeWithText("Sync").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Fresh").fetchSemanticsNodes().isNotEmpty() }
        // The bar tells of the sync once it has ended (the table's reloads with it).
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Last synced: just now", substring = true).fetchSemanticsNodes().isNotEmpty() }
        waitForIdle()
        music.deleteRecursively()
    }
}
