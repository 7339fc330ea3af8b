package com.velnoro.app.ui.shell.inbox

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo

import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.App
import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.api.sync.CloudLibraryApi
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
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.ui.testtags.TestTags
import com.velnoro.server.AppServerStub
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.Test

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named

@OptIn(ExperimentalTestApi::class)
class InboxDetailsTest {
    @Test
    fun afterSignInTheSelectedArrivalsDetailsShowInTheInspectorAndItsDismissReachesTheServer() {
        val server = AppServerStub.start()
        val dataFolder = Files.createTempDirectory("inbox").toFile()
        System.setProperty(CloudLibraryApi.SERVER_URL_PROPERTY, server.url)
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("${server.url}/v1/flags")).PUT(HttpRequest.BodyPublishers.ofString("""{"inbox": true}""")).build(),
            HttpResponse.BodyHandlers.discarding(),
        )
        // One release has arrived for the signed-in account.
        server.inbox.deliver(
            "user-token",
            Json.parseToJsonElement(
                """{"id": "dawn", "title": "Dawn", "publisherName": "Night Label", "pageUrl": "https://night.example/dawn",
                    "tracks": [{"ref": "1", "title": "Dawn"}, {"ref": "2", "title": "Dusk"}]}""",
            ).jsonObject,
        )
        val koin = initKoin(
            coreModule, org.koin.dsl.module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin
        try {
            koin.get<LibraryDatabase>().trackDao.insert(TrackEntity(title = "Already here"))
            runComposeUiTest {
                setContent { App(null, {}, {}) }
                val inboxRow = TestTags.sidebarItem("inbox:all")
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(inboxRow).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag(inboxRow).performClick()
                // Signed out the feed asks for a sign-in; once signed in it loads.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Sign in to use your Chorus feed").fetchSemanticsNodes().isNotEmpty() }
                koin.get<AuthSession>().saveSession("user", "user@example.com", "user-token", "refresh", UserTier.FREE)
                // With nothing selected the inspector shows the feed's overview; a clicked row, its details.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("inbox:row:dawn").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag("inbox:overview").assertExists()
                // Neither of its tracks is in the library: it is new, none "already yours".
                onAllNodesWithText("already yours", substring = true).assertCountEquals(0)
                onNodeWithTag("inbox:row:dawn").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("inbox:details").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag("inspector-identity-title").assertTextEquals("Dawn")
                onNodeWithText("Dusk").assertExists()
                onNodeWithTag("inbox:details:dismiss").performScrollTo().performClick()
                waitUntil(timeoutMillis = 10_000) {
                    server.inbox.entries("user-token").single()["state"]!!.jsonPrimitive.content == "dismissed"
                }
            }

        } finally {
            runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
            koin.getOrNull<LibraryDatabase>()?.close()
            stopKoin()
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            System.clearProperty(CloudLibraryApi.SERVER_URL_PROPERTY)
            dataFolder.deleteRecursively()
            server.close()
        }
    }
}
