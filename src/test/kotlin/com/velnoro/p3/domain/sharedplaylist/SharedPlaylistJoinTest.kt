package com.velnoro.p3.domain.sharedplaylist

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.App
import com.velnoro.app.ui.shell.onboarding.skipOnboarding
import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.api.sharedplaylist.SharedListKind
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistApi
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRole
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistTrack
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
import com.velnoro.p3.domain.applink.AppLinkRouter
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedPlaylistDialogViewModel
import com.velnoro.server.AppServerStub
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named

@OptIn(ExperimentalTestApi::class)
class SharedPlaylistJoinTest {
    @Test
    fun anInviteLinkTheProgramIsOpenedWithJoinsTheListThroughTheServer() {
        val server = AppServerStub.start()
        val dataFolder = Files.createTempDirectory("shared").toFile()
        System.setProperty(CloudLibraryApi.SERVER_URL_PROPERTY, server.url)
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        val koin = initKoin(
            coreModule, org.koin.dsl.module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin.also { it.skipOnboarding() }
        try {
            val (bravo, alpha) = listOf("Bravo", "Alpha").map { koin.get<LibraryDatabase>().trackDao.insert(TrackEntity(title = it)) }
            // Someone shared a list of two tracks that this library holds; this supporter opens its link.
            val api = SharedPlaylistApi()
            val shared = runBlocking {
                api.share("owner-token", "Road trip", SharedListKind.PLAYLIST, "Sam", listOf(SharedPlaylistTrack("Bravo"), SharedPlaylistTrack("Alpha")))
            }
            koin.get<AuthSession>().saveSession("joiner", "joiner@example.com", "joiner-token", "refresh", UserTier.PAID)
            koin.get<AppLinkRouter>().offer(shared.inviteUrl)

            runComposeUiTest {
                setContent { App(null, {}, {}) }
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:compact-join-sheet:join").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Road trip").assertExists()
                onNodeWithTag("ui-shell:compact-join-sheet:join").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:compact-join-sheet").fetchSemanticsNodes().isEmpty() }
                // The joined list counts among the shared lists' library keys.
                waitUntil(timeoutMillis = 10_000) { koin.get<SharedPlaylistDialogViewModel>().sharedListKeys.value.isNotEmpty() }
            }

            // The server counts the joiner as a member, and the library holds the list with its tracks in order.
            val remote = runBlocking { api.list("joiner-token") }.single()
            assertEquals(SharedPlaylistRole.MEMBER, remote.role)
            assertEquals(listOf("Sam", "joiner@example.com"), remote.members.map { it.name })
            val tags = koin.get<TagRepository>()
            val list = runBlocking { tags.fetchTags() }.getOrNull()!!.single { it.name == "Road trip" }
            assertEquals(listOf(bravo, alpha), runBlocking { tags.getPlaylistPositionsForTag(list) }.map { it.trackId })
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
