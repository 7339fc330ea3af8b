/*
 * Loads an embed page's background color over HTTP and keeps one result per id in memory, shared
 * by every caller through a mutex-guarded map. The map is checked first. On a miss, the page is
 * fetched outside the lock, parsed with parseBackgroundColor, and the outcome is stored.
 */
package com.velnoro.player.ui.components

import androidx.compose.ui.graphics.Color
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EmbedColorLoader(private val httpClient: HttpClient) {
    private companion object

    private val mutex = Mutex()
    /**
     * A null value marks an id already tried without finding a color, so containsKey rather than
     * get decides a hit.
     */
    private val colorCache = mutableMapOf<String, Color?>()

    // Fetches the embed page and reads its background color; results, including null, are cached per id.
    suspend fun fetchColor(embedId: String): Color? {
        // The lock covers only the lookup, so two callers with the same id can both fetch, and the
        // later store wins.
        mutex.withLock {
            if (colorCache.containsKey(embedId)) return colorCache[embedId]
        }
        val color = runCatching {
            val url = MusicUrlBuilder.spotifyEmbedUrl(embedId)
            val statement = httpClient.prepareGet(url) {
                header(
                    "User-Agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Safari/605.1.15"
                )
            }
            val response = statement.execute()
            if (!response.status.isSuccess()) return@runCatching null
            val html = response.bodyAsText()
            parseBackgroundColor(html)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        mutex.withLock { colorCache[embedId] = color }
        return color
    }
}
