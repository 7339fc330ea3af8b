package com.velnoro.p3.platform.mock

import com.velnoro.p3.api.sync.CloudLibraryApi
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch

/** What the developer options' Mock platforms section switches and asks of the mock platforms. */
interface MockPlatformController {
    fun enabledFlow(): StateFlow<Boolean>
    fun messageFlow(): StateFlow<String?>
    fun setEnabled(enabled: Boolean)
    fun changeRemotePlaylists()
    fun useStressLibrary()
    fun resetData()
}

/**
 * The mock platforms: Spotify and SoundCloud as the program's own server (the replacement server
 * at app.server.url) answers them, with its fake data. While on, the two services' clients call
 * that server and sign in as its QA Tester, so connecting them needs no browser; the data commands
 * ask the server (POST /mock/...) to change its remote playlists, load a large library or go back
 * to its data file. The section shows while a server is set ([isEnabled]).
 */
class MockPlatformRepository(
    private val scope: CoroutineScope,
    private val serverUrl: () -> String? = CloudLibraryApi::configuredServerUrl,
    private val http: HttpClient = HttpClient.newHttpClient(),
) : MockPlatformController {
    private val services = listOf("spotify", "soundcloud")
    private val enabled = MutableStateFlow(services.all { System.getProperty("$it.api.url") != null })
    private val message = MutableStateFlow<String?>(null)

    val isEnabled: Boolean get() = serverUrl() != null

    override fun enabledFlow(): StateFlow<Boolean> = enabled.asStateFlow()
    override fun messageFlow(): StateFlow<String?> = message.asStateFlow()

    override fun setEnabled(enabled: Boolean) {
        val base = serverUrl()?.trimEnd('/') ?: return
        // On, the services answer from the server and their connect signs in as its QA Tester (no browser).
        services.forEach { service ->
            if (enabled) System.setProperty("$service.api.url", "$base/$service") else System.clearProperty("$service.api.url")
            if (enabled) System.setProperty("$service.token", TESTER_TOKEN)
            else if (System.getProperty("$service.token") == TESTER_TOKEN) System.clearProperty("$service.token")
        }
        this.enabled.value = enabled
    }

    override fun changeRemotePlaylists() = ask("change-playlists", "Remote playlists changed")
    override fun useStressLibrary() = ask("stress-library", "Stress library loaded")
    override fun resetData() = ask("reset", "Fake data reset")

    private companion object {
        const val TESTER_TOKEN = "qa-tester"
    }

    private fun ask(command: String, done: String) {
        val base = serverUrl()?.trimEnd('/') ?: return
        scope.launch {
            message.value = runCatching {
                val request = HttpRequest.newBuilder(URI("$base/mock/$command")).POST(HttpRequest.BodyPublishers.noBody()).build()
                val response = http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
                if (response.statusCode() in 200..299) "$done: ${response.body()}" else "The server answered ${response.statusCode()}"
            }.getOrElse { "The server could not be reached: ${it.message}" }
        }
    }
}
