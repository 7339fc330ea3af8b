package com.velnoro.trackmatch.ui.shell.combine

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.App
import com.velnoro.app.ui.shell.dialogs.tagKey
import com.velnoro.app.ui.shell.library.LibraryStateHolder
import com.velnoro.p3.domain.combine.CombineMatch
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
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.merge.MergeService
import com.velnoro.p3.ui.testtags.TestTags
import com.velnoro.p3.platform.spotify.api.SpotifyAuth
import com.velnoro.p3.ui.shell.compact.combine.MatchCheckActionKind
import com.velnoro.p3.ui.shell.compact.combine.MatchCheckKeys
import com.velnoro.server.AppServerStub
import com.velnoro.server.ServiceTrack
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.assertFalse
import kotlin.test.Test
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlin.test.assertEquals
import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class CombineListsTest {
    private val dataFolder = Files.createTempDirectory("combine").toFile()
    private val koin = run {
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin.also { it.skipOnboarding() }
    }

    private val tags = koin.get<TagRepository>()
    private val server = AppServerStub.start().also { System.setProperty("spotify.api.url", "${it.url}/spotify") }

    @AfterTest
    fun stop() {
        System.clearProperty("spotify.api.url")
        server.close()
        koin.get<CoroutineScope>(named("AppScope")).cancel()
        stopKoin()
        System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
        dataFolder.deleteRecursively()
    }

    /** "Running" on a folder and on Spotify, both holding Blue Monday. */
    private fun runningOnTwoSources(): List<Tag> = runBlocking {
        val db = koin.get<LibraryDatabase>()
        val track = db.trackDao.insert(TrackEntity(title = "Blue Monday", artists = "New Order", durationSeconds = 448))
        listOf("LocalFolder" to "Blue Monday.flac", "Spotify" to "spotify:track:1").forEach { (type, id) ->
            db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = track, sourceId = db.sourceInstanceDao.insert(SourceInstanceEntity(type = type)), idAtSource = id))
        }
        koin.get<SourceRepository>().observeAll().first { it.size == 2 }.map { info ->
            tags.createNewTag("Running", listOf(info.source), TagType.Playlist, emptyList()).getOrNull()!!.single()
                .also { tags.addTagToTrack(track, null, it) }
        }
    }

    /** Whether [lists] now belong to one combined list. */
    private fun combined(lists: List<Tag>): Boolean {
        val keys = lists.map(TagKeys::keyOf)
        return runBlocking { tags.getRankedTags().first() }.filter { TagKeys.keyOf(it) in keys }
            .map { it.linkGroupId }.let { it.size == 2 && it[0] != null && it[0] == it[1] }
    }

    /** Find matches in Sync & resolve's Combine lists section. */
    private fun ComposeUiTest.findMatchesInCombineLists() {
        setContent { App(null, {}, {}) }
        onNodeWithTag(TestTags.sidebarItem("workspace:sync-&-resolve")).performClick()
        onNodeWithTag("combine-lists-scan-button").performClick()
    }

    @Test
    fun aListOnTwoSourcesIsFoundInCombineListsAndAutoResolved() = runComposeUiTest {
        val lists = runningOnTwoSources()
        findMatchesInCombineLists()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Auto-resolve 1").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Auto-resolve 1").performScrollTo().performClick()
        // It asks first.
        onNodeWithText("Combine 1 match").performClick()
        waitUntil(timeoutMillis = 20_000) { combined(lists) }
        // Once the run ends, Find matches can be used again.
        waitUntil(timeoutMillis = 20_000) { runCatching { onNodeWithTag("combine-lists-scan-button").assertIsEnabled() }.isSuccess }
    }

    @Test
    fun aSuggestionsCardCombinesItsListsAndAnUncertainMatchIsChecked() = runComposeUiTest {
        val lists = runningOnTwoSources()
        // Only the folder's list holds Age of Consent: combining looks for it on Spotify, which has a live take.
        val (spotify, folder) = lists.partition { it.source.source is Source.Spotify }.let { it.first.single() to it.second.single() }
        val db = koin.get<LibraryDatabase>()
        val track = runBlocking {
            db.trackDao.insert(TrackEntity(title = "Age of Consent", artists = "New Order", durationSeconds = 315)).also {
                db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = it, sourceId = folder.source.source.id, idAtSource = "Age of Consent.flac"))
                tags.addTagToTrack(it, null, folder)
            }
        }
        server.serviceAccounts.add("spotify", "s", "Ann")
        server.serviceAccounts.addTrack("spotify", ServiceTrack("2", "Age of Consent (Live)", "New Order", durationSeconds = 315))
        koin.get<SpotifyAuth>().signIn("s")
        findMatchesInCombineLists()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Review 1 match").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Review 1 match").performScrollTo().performClick()
        // The card tells why the lists look alike; its detail shows both lists picked, and Combine combines them.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Same name · 1 shared track").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Same name · 1 shared track").performClick()
        onNodeWithTag("ui-shell:compact-combine-detail:combine").performClick()
        waitUntil(timeoutMillis = 20_000) { combined(lists) }
        // The live take needs a check: the combined card's detail opens it from the track's row, and Confirm puts the track in the Spotify list.
        onNodeWithText("Same name · 1 shared track").performClick()
        val toCheck = hasText("Age of Consent") and hasClickAction()
        waitUntil(timeoutMillis = 30_000) { onAllNodes(toCheck).fetchSemanticsNodes().isNotEmpty() }
        onNode(toCheck).performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithTag("ui-shell:compact-match-check").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(MatchCheckKeys.actionKey(MatchCheckActionKind.UseMatch)).performClick()
        waitUntil(timeoutMillis = 20_000) { track in runBlocking { tags.getTrackIdsByTags(listOf(spotify)).values.single() } }
    }

    @Test
    fun aKeepSeparateTakenBackLeavesTheMatchToBeFoundAgain() = runBlocking {
        runningOnTwoSources()
        val controller = koin.get<CombineSuggestionsController>()
        suspend fun found() = controller.scan().let { controller.state.first { !it.scanning }.suggestions }
        val match = found().single()
        controller.keepSeparate(match.id)
        withTimeout(20_000) { while (koin.get<MergeService>().keptSeparatePairs().isEmpty()) delay(50) }
        // Keep separate's Undo puts the card back, and the lists stay a match for the next scans.
        controller.undo(match.id)
        withTimeout(20_000) { controller.state.first { match.id in it.suggestions.map { s -> s.id } } }
        assertEquals(listOf(match.id), found().map { it.id })
    }

    @Test
    fun aCombinedListIsReviewedAndDetachedFromTheSidebar() = runComposeUiTest {
        val lists = runningOnTwoSources()
        runBlocking { tags.linkTags(lists) }
        val group = runBlocking { tags.getRankedTags().first { ranked -> ranked.any { it.linkGroupId != null } } }.firstNotNullOf { it.linkGroupId }
        setContent { App(null, {}, {}) }
        onNodeWithTag("ui-shell:sidebar:toolbar:mode:lists").performClick()
        val row = TestTags.sidebarItem("linked-list:$group")
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithTag(row).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(row).performClick()
        // Review matches shows the combined list's track with its match on each list.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Review matches").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Review matches").performClick()
        val inReview = hasText("Blue Monday · New Order") and hasAnyAncestor(hasTestTag("combine-combined-list-review"))
        waitUntil(timeoutMillis = 20_000) { onAllNodes(inReview, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("Close dialog").performClick()
        // The list's options detach the group: each list stands alone again.
        onNodeWithTag(row).performMouseInput { rightClick() }
        onNodeWithText("Detach lists").performClick()
        onNodeWithTag("detach-lists-confirm").performClick()
        // Once the detached pair is kept out of the combine suggestions, the lists still stand alone.
        waitUntil(timeoutMillis = 20_000) { runBlocking { koin.get<MergeService>().keptSeparatePairs() }.isNotEmpty() }
        assertFalse(combined(lists))
    }

    @Test
    fun theDoneNoticesReviewShowsTheCombinedListInTheLibrary() = runComposeUiTest {
        val lists = runningOnTwoSources()
        runBlocking { tags.linkTags(lists) }
        val group = runBlocking { tags.getRankedTags().first { ranked -> ranked.any { it.linkGroupId != null } } }.firstNotNullOf { it.linkGroupId }
        setContent { App(null, {}, {}) }
        waitForIdle()
        // The search for the combined list's tracks has ended: its notice offers Review.
        runBlocking { koin.get<CombineViewModel>().finishMatch(group.toLong(), CombineMatch(total = 1, done = 1, found = 1)) }
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Done looking for tracks").fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("Review") and hasClickAction()).performClick()
        // The review opens over the Library, which shows the list.
        waitUntil(timeoutMillis = 20_000) { koin.get<LibraryStateHolder>().state.value.selectedScopeItemId in lists.map(::tagKey) }
    }
}
