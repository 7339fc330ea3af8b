package com.velnoro.p3.ui.shell.storedemo

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackInfo
import com.velnoro.p3.domain.storedemo.DemoStore
import com.velnoro.p3.domain.storedemo.PurchaseRepository
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class StoreDemoTest {
    @Test
    fun aTrackIsBoughtFromItsLabelAndAListsTracksOnItsStore() {
        val dataFolder = Files.createTempDirectory("storedemo").toFile()
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        // The store demo's flags are on in a development run.
        System.setProperty("tangle.development", "true")
        val koin = initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin.also { it.skipOnboarding() }
        try {
            val ids = listOf("Alpha", "Bravo", "Charlie").map { koin.get<LibraryDatabase>().trackDao.insert(TrackEntity(title = it)) }
            val purchases = koin.get<PurchaseRepository>()
            runComposeUiTest {
                setContent { App(null, {}, {}) }
                // A track's inspector offers its label's shop; the track alone is bought there.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-${ids[0]}").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag("library-cell-${ids[0]}-title").performMouseInput { click() }
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("label-store-availability-buy").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag("label-store-availability-buy").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("store-demo:label").fetchSemanticsNodes().isNotEmpty() }
                onNode(hasText("Alpha") and hasAnyAncestor(hasTestTag("store-demo:label"))).performClick()
                onNodeWithText("Buy · ", substring = true).performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Bought in the demo", substring = true).fetchSemanticsNodes().isNotEmpty() }
                assertEquals(setOf("track:${ids[0]}"), purchases.knownTags.value)
                onNodeWithText("Close").performClick()

                // An open list's inspector buys its tracks on the demo's store: those it sells.
                val tags = koin.get<TagRepository>()
                val list = runBlocking {
                    tags.createNewTag("Warm-up", emptyList(), TagType.Playlist, emptyList()).getOrNull()!!.single()
                        .also { tags.addPlaylistEntries(ids.map { PlaylistEntryRef(it, null) }, it) }
                }
                koin.get<TrackListViewModel>().selectScope(TrackScope.PlaylistScope(list), "source-child:playlist:${TagKeys.keyOf(list)}")
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Buy on Bandcamp").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Buy on Bandcamp").performClick()
                val sheets = koin.get<PlaylistPurchaseDemoViewModel>().state
                waitUntil(timeoutMillis = 10_000) { sheets.value?.phase == PurchaseDemoPhase.Ready }
                val sheet = sheets.value!!
                val onSale = sheet.rows.filter { it.status is PurchaseStatus.Available }.map { it.key }.toSet()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Buy ${onSale.size} tracks", substring = true).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Buy ${onSale.size} tracks", substring = true).performClick()
                waitUntil(timeoutMillis = 10_000) { purchases.tracksByStore.value[DemoStore.Bandcamp] == onSale }
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Buy 0 tracks", substring = true).fetchSemanticsNodes().isNotEmpty() }
            }
        } finally {
            runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
            koin.getOrNull<LibraryDatabase>()?.close()
            stopKoin()
            System.clearProperty("tangle.development")
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            dataFolder.deleteRecursively()
        }
    }

    @Test
    fun aTracksLabelShopOffersItsReleaseByTheReleaseTitleAndTheTrackByItsOwnTitle() {
        val request = toStoreInfo(Track2(7, emptyList(), TrackInfo("Selected Ambient Works", emptyList()), displayTitle = "Xtal"))
        assertEquals("Selected Ambient Works", request.releaseName)
        assertEquals("Xtal", request.trackTitle)
    }
}
