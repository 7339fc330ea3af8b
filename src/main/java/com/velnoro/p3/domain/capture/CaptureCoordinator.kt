package com.velnoro.p3.domain.capture

import com.velnoro.p3.api.sync.CloudLibraryApi
import com.velnoro.p3.api.sync.sendToServer
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.p3.platform.features.FeatureFlags
import java.io.IOException
import java.net.http.HttpClient
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The program's one coordinator of captures (tracks taken from posts shared with the program),
 * created once at start by Main. A post or link is shared to Tangle from another app (the phone's
 * share sheet, the browser extension), which hands it to the account's server. While an account is
 * signed in and captures are on (the content_capture flag), the coordinator reads that account's
 * captures from the server at the base URL that [CloudLibraryApi.SERVER_URL_PROPERTY] names, every
 * few seconds, and records each new one with [recorder], which searches for it. A capture settled
 * here (saved to the library or deleted) is taken off the server, so it does not come back.
 */
class CaptureCoordinator(
    private val auth: AuthSession,
    private val recorder: CaptureRecorder,
    flags: FeatureFlags,
    scope: CoroutineScope,
    private val baseUrl: () -> String? = CloudLibraryApi::configuredServerUrl,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** The server's captures recorded in this run, by the recorder's id of each. */
    private val recorded = mutableMapOf<String, String>()
    private val seen = mutableSetOf<String>()

    @Volatile
    private var token: String? = null

    init {
        scope.launch(Dispatchers.IO) {
            combine(auth.state, flags.contentCaptureEnabled) { state, on -> (state as? AuthState.ActiveSession)?.accessToken()?.takeIf { on } }
                .distinctUntilChanged().collectLatest { session ->
                    token = session
                    while (session != null && baseUrl() != null) {
                        runCatching { send(session, "GET", "") }.getOrNull()
                            ?.let { runCatching { json.decodeFromString(ListSerializer(SharedCapture.serializer()), it) }.getOrNull() }
                            ?.filter { seen.add(it.id) }
                            ?.forEach { shared ->
                                scope.launch {
                                    val capture = recorder.record(shared.text, shared.provider)
                                    synchronized(recorded) { recorded[capture.pendingCaptureId] = shared.id }
                                }
                            }
                        delay(POLL_MS)
                    }
                }
        }
        // A capture that leaves the recorder's pending ones was saved or deleted: the server lets it go.
        scope.launch(Dispatchers.IO) {
            recorder.observePendingCaptures(null).collect { pending ->
                val ids = pending.map { it.pendingCaptureId }.toSet()
                val settled = synchronized(recorded) { recorded.keys.filter { it !in ids }.map { recorded.remove(it)!! } }
                settled.forEach { id -> token?.let { runCatching { send(it, "DELETE", "/$id") } } }
            }
        }
    }

    private suspend fun send(session: String, method: String, path: String): String {
        val base = baseUrl()?.trimEnd('/') ?: throw IOException("No server is set for captures")
        return http.sendToServer("$base/v1/captures$path", session, method, null, json) { IOException(it) }
    }

    /** A link or text shared with the account ([provider]: the app it came from, "instagram", "x", ...). */
    @Serializable
    private class SharedCapture(val id: String, val text: String, val provider: String? = null)

    private companion object {
        const val POLL_MS = 3_000L
    }
}
