package com.velnoro.p3.data.inbox

import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.api.inbox.InboxApi
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.sources.SourceRepositoryImpl
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.inbox.InboxItem
import com.velnoro.p3.domain.inbox.InboxRowMatch
import com.velnoro.p3.domain.inbox.InboxUnavailable
import com.velnoro.p3.platform.auth.SignInStandIn
import com.velnoro.server.AppServerStub
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class InboxRepositoryImplTest {
    @Test
    fun theFeedIsUnavailableSignedOutOrWithoutAServerAndAFailedLoadKeepsWhatWasShown() = runBlocking {
        val server = AppServerStub.start()
        val auth = SignInStandIn()
        var serverUrl: String? = null
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val feed = InboxRepositoryImpl(InboxApi({ serverUrl }), auth, scope)
        suspend fun refreshUntil(done: (InboxItem) -> Boolean): InboxItem {
            feed.refresh()
            return withTimeout(10_000) { feed.state().first(done) }
        }
        try {
            assertEquals(InboxUnavailable.SignedOut, refreshUntil { it.isLoaded }.unavailable)
            auth.saveSession("user", "user@example.com", "user-token", "refresh", UserTier.FREE)
            assertEquals(InboxUnavailable.Unsupported, refreshUntil { it.unavailable == InboxUnavailable.Unsupported }.unavailable)

            serverUrl = server.url
            server.inbox.deliver("user-token", JsonObject(mapOf("id" to JsonPrimitive("north"), "title" to JsonPrimitive("North Window"), "publisherName" to JsonPrimitive("Stillwater"))))
            val loaded = refreshUntil { it.entries.isNotEmpty() }
            assertNull(loaded.unavailable)

            // The server can't be reached: the feed says it is offline and still shows what it had.
            server.close()
            val offline = refreshUntil { it.isOffline }
            assertEquals(listOf("North Window"), offline.entries.map { it.title })
            assertNull(offline.unavailable)
        } finally {
            scope.cancel()
            server.close()
        }
    }

    @Test
    fun anArrivalsTrackIsTheUsersOwnWhereALibraryTrackHasItsTitleAndArtist() = runBlocking {
        val server = AppServerStub.start()
        val folder = Files.createTempDirectory("inbox").toFile()
        val database = LibraryDatabase(File(folder, "library.db"))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val sources = SourceRepositoryImpl(database, scope)
            val crate = sources.createLocalFolder("Crate", "/music").getOrNull()!!
            val held = database.trackDao.insert(TrackEntity(title = "North Window", artists = "Stillwater"))
            database.trackDao.insertSourceTrack(SourceTrackEntity(trackId = held, sourceId = crate.id, idAtSource = "/music/north-window.flac"))
            database.trackDao.insert(TrackEntity(title = "Low Tide", artists = "Someone Else"))
            val auth = SignInStandIn().apply { saveSession("user", "user@example.com", "user-token", "refresh", UserTier.FREE) }
            listOf(
                """{"id": "north", "kind": "recording", "title": "North Window", "publisherName": "Stillwater", "artists": [{"name": "Stillwater"}]}""",
                """{"id": "shore", "title": "Shore", "publisherName": "Stillwater", "artists": [{"name": "Stillwater"}],
                    "tracks": [{"ref": "1", "title": "north window"}, {"ref": "2", "title": "Low Tide"}]}""",
            ).forEach { server.inbox.deliver("user-token", Json.parseToJsonElement(it).jsonObject) }
            val feed = InboxRepositoryImpl(InboxApi({ server.url }), auth, scope, database.trackDao, sources)

            feed.refresh()
            val item = withTimeout(10_000) { feed.state().first { it.isLoaded } }
            // The single is held; of the release, only its first track (another artist has the second's title).
            assertEquals(setOf("north"), item.alreadyOwnedIds)
            val shore = item.groupsById.getValue("shore")
            assertEquals(listOf(InboxRowMatch.Owned("1", listOf("Crate")), InboxRowMatch.Fresh("2")), shore.matches)
            assertEquals(listOf("2"), shore.newEntries)
            assertEquals(listOf(held), shore.libraryTrackIds)
            assertEquals(listOf<Source>(crate), shore.librarySources)
        } finally {
            scope.cancel()
            database.close()
            folder.deleteRecursively()
            server.close()
        }
    }
}
