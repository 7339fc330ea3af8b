package com.velnoro.p3.data.inbox

import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.api.inbox.InboxApi
import com.velnoro.p3.domain.inbox.InboxItem
import com.velnoro.p3.domain.inbox.InboxUnavailable
import com.velnoro.p3.platform.auth.SignInStandIn
import com.velnoro.server.AppServerStub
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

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
}
