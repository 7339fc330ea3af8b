package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.core.TagType
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals

class GraphStreamProviderTest {
    @Test
    fun theGraphPageGetsTheLibrarysListsAsNodesAfterItConnects() = runBlocking {
        LibraryDatabase(File(Files.createTempDirectory("graph-stream").toFile(), "library.db")).use { db ->
            val library = TagRepositoryImpl(db)
            listOf("House", "Ambient").forEach { library.createNewTag(it, emptyList(), TagType.Playlist, emptyList()) }
            val provider = GraphStreamProvider(library)
            provider.setFilter(null)
            val port = withTimeout(10_000) { provider.observeCount().filterNotNull().first() }

            // The graph page's side: a web socket on this machine at the port the stream serves.
            val messages = LinkedBlockingQueue<StreamMessage>()
            val json = Json { ignoreUnknownKeys = true }
            val text = StringBuilder()
            HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(
                URI("ws://localhost:$port/graph-stream"),
                object : WebSocket.Listener {
                    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                        text.append(data)
                        if (last) {
                            messages.add(json.decodeFromString<StreamMessage>(text.toString()))
                            text.clear()
                        }
                        webSocket.request(1)
                        return null
                    }
                },
            ).get(10, TimeUnit.SECONDS)

            val received = generateSequence { messages.poll(10, TimeUnit.SECONDS) }.takeWhile { it.type != "complete" }.toList()
            assertEquals(listOf("loading", "tags"), received.map { it.type })
            assertEquals(setOf("House", "Ambient"), received.last().nodes.map { it.title }.toSet())
        }
    }
}
