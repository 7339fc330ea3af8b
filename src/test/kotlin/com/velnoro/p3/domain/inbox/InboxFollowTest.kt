package com.velnoro.p3.domain.inbox

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.App
import com.velnoro.app.PlayerViewModel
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
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named

@OptIn(ExperimentalTestApi::class)
class InboxFollowTest {
    @Test
    fun followingAnAddressFromTheSidebarsChorusFeedBringsWhatItPublishedToPlay() {
        val server = AppServerStub.start()
        val dataFolder = Files.createTempDirectory("inbox").toFile()
        System.setProperty(CloudLibraryApi.SERVER_URL_PROPERTY, server.url)
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        // The server has the feed on; a label's page publishes one release.
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("${server.url}/v1/flags")).PUT(HttpRequest.BodyPublishers.ofString("""{"inbox": true}""")).build(),
            HttpResponse.BodyHandlers.discarding(),
        )
        fun json(vararg values: Pair<String, String>) = JsonObject(values.associate { (k, v) -> k to JsonPrimitive(v) })
        server.inbox.addFeed(
            "night.example",
            json("name" to "Night Label", "kind" to "label"),
            listOf(json("url" to "https://night.example/feed", "format" to "rss", "protocol" to "feed")),
            listOf(
                Json.parseToJsonElement(
                    """{"id": "first-light", "title": "First Light", "publisherName": "Night Label", "pageUrl": "https://night.example/first-light",
                        "tracks": [{"ref": "1", "title": "First Light", "media": [{"url": "https://night.example/first-light.mp3"}]}]}""",
                ).jsonObject,
            ),
        )
        val koin = initKoin(
            coreModule, org.koin.dsl.module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin
        try {
            koin.get<LibraryDatabase>().trackDao.insert(TrackEntity(title = "Already here"))
            koin.get<AuthSession>().saveSession("user", "user@example.com", "user-token", "refresh", UserTier.FREE)

            runComposeUiTest {
                setContent { App(null, {}, {}) }
                val inboxRow = TestTags.sidebarItem("inbox:all")
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(inboxRow).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag(inboxRow).performClick()
                // Nothing is followed yet, so the Follow button opens the follow dialog.
                onNodeWithTag("inbox:following").performClick()
                onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("inbox:follow-field"))).performTextInput("night.example")
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("inbox:follow-found").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Night Label").assertExists()
                onNodeWithTag("inbox:follow-confirm").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("inbox:row:first-light").fetchSemanticsNodes().isNotEmpty() }
                // Play hands its track to the player, which opens the release's page in its web player.
                onNodeWithTag("inbox-first-light").performSemanticsAction(SemanticsActions.OnClick)
                waitUntil(timeoutMillis = 10_000) { koin.get<PlayerViewModel>().playbackState.value is PlayerViewModel.PlaybackState.PlayingInNewWindow }
            }

            // The server follows the label for this account, and its release arrived as new.
            assertEquals(listOf("new"), server.inbox.entries("user-token").map { it["state"]!!.jsonPrimitive.content })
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
