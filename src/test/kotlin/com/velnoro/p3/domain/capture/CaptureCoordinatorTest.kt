package com.velnoro.p3.domain.capture

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.App
import com.velnoro.app.ui.shell.onboarding.skipOnboarding
import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.api.sync.CloudLibraryApi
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
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.spotify.api.SpotifyAuth
import com.velnoro.p3.ui.testtags.TestTags
import com.velnoro.server.AppServerStub
import com.velnoro.server.ServiceTrack
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named

@OptIn(ExperimentalTestApi::class)
class CaptureCoordinatorTest {
    @Test
    fun linksSharedWithTheSignedInAccountShowInCapturedWhereTheFoundOneIsSavedAndTheOtherDeleted() {
        val server = AppServerStub.start()
        val dataFolder = Files.createTempDirectory("capture").toFile()
        System.setProperty(CloudLibraryApi.SERVER_URL_PROPERTY, server.url)
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        System.setProperty("spotify.api.url", "${server.url}/spotify")
        server.serviceAccounts.add("spotify", "s", "Ann")
        server.serviceAccounts.addTrack("spotify", ServiceTrack("0FirstLightNightLabel1", "First Light", "Night Label", durationSeconds = 214))
        val http = HttpClient.newHttpClient()
        fun call(method: String, body: String? = null, path: String = "/v1/captures"): String = http.send(
            HttpRequest.newBuilder(URI("${server.url}$path")).header("Authorization", "Bearer user-token")
                .method(method, body?.let(HttpRequest.BodyPublishers::ofString) ?: HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofString(),
        ).body()
        call("PUT", """{"content_capture": true}""", "/v1/flags")
        val koin = initKoin(
            coreModule, org.koin.dsl.module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin.also { it.skipOnboarding() }
        try {
            koin.get<SpotifyAuth>().signIn("s")
            // Main creates the coordinator; the account signs in, and the sharing app shares two links as it.
            koin.get<CaptureCoordinator>()
            koin.get<AuthSession>().saveSession("user", "user@example.com", "user-token", "refresh", UserTier.FREE)
            call("POST", """{"text": "https://open.spotify.com/track/0FirstLightNightLabel1", "provider": "instagram"}""")
            call("POST", """{"text": "https://x.com/someone/status/1", "provider": "x"}""")
            val recorder = koin.get<CaptureRecorder>()
            var saved: String? = null
            runComposeUiTest {
                setContent { App(null, {}, {}) }
                val captured = TestTags.sidebarItem("capture:all")
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithTag(captured).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag(captured).performClick()
                // The Spotify link is found there, and its details save it to the library.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("First Light").fetchSemanticsNodes().isNotEmpty() }
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-pending-capture-row").fetchSemanticsNodes().size == 2 }
                saved = runBlocking { recorder.observePendingCaptures("instagram").first() }.single().pendingCaptureId
                onNodeWithText("First Light").performMouseInput { click() }
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithContentDescription("Save to your library").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithContentDescription("Save to your library").performScrollTo().performClick()
                // Saved, it leaves the pending rows; its details stay, with nothing more to save.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-pending-capture-row").fetchSemanticsNodes().size == 1 }
                onNodeWithText("First Light").assertExists()
                onAllNodesWithContentDescription("Save to your library").assertCountEquals(0)
                // The other, found nowhere, is deleted from its details.
                onNodeWithTag("library-pending-capture-row").performMouseInput { click() }
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("No matches").fetchSemanticsNodes().size > 1 }
                onNodeWithTag("capture:details:delete").performScrollTo().performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-pending-capture-row").fetchSemanticsNodes().isEmpty() }
            }
            // The saved one reads resolved as the library's track, with its provenance; neither waits on the server any more.
            val provenance = runBlocking { koin.get<LibraryDatabase>().trackDao.observeCaptureProvenance().first() }.single()
            assertEquals("First Light", runBlocking { koin.get<TagRepository>().getTrackById(provenance.trackId) }?.info?.title)
            assertEquals(CaptureStatus.Resolved(provenance.trackId), recorder.get(saved!!)?.status)
            runBlocking { withTimeout(10_000) { while (call("GET") != "[]") delay(100) } }
        } finally {
            runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
            koin.getOrNull<LibraryDatabase>()?.close()
            stopKoin()
            listOf(DatabaseLocation.DATA_DIR_PROPERTY, CloudLibraryApi.SERVER_URL_PROPERTY, "spotify.api.url").forEach(System::clearProperty)
            dataFolder.deleteRecursively()
            server.close()
        }
    }
}
