package com.velnoro.p3.platform.playon

import com.velnoro.p3.api.playon.PlayOnDeviceDto
import com.velnoro.p3.api.playon.PlayOnMessage
import com.velnoro.p3.api.sync.CloudLibraryApi
import com.velnoro.p3.api.sync.sendToServer
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.AuthState
import java.io.IOException
import java.net.InetAddress
import java.net.http.HttpClient
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A message from device [from]. */
data class PlayOnIncoming(val from: String, val body: PlayOnMessage)

/**
 * This device's line to the account's other devices, through the program's own server at the base
 * URL that [CloudLibraryApi.SERVER_URL_PROPERTY] names. While a session is signed in, the device
 * polls the server each second: each poll keeps it listed, lists the account's other devices and
 * takes the messages sent to it. Without a session or a server it is not connected and lists no device.
 */
class NetworkClient(
    private val auth: AuthSession,
    private val scope: CoroutineScope,
    private val baseUrl: () -> String? = CloudLibraryApi::configuredServerUrl,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
) {
    val deviceId: String = UUID.randomUUID().toString()
    val deviceName: String? = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
    val deviceType: String = System.getProperty("os.name").orEmpty().lowercase().let {
        when {
            "mac" in it -> "macos"
            "win" in it -> "windows"
            else -> "linux"
        }
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val connected = MutableStateFlow(false)
    private val devices = MutableStateFlow<List<PlayOnDeviceDto>>(emptyList())
    private val messages = MutableSharedFlow<PlayOnIncoming>(extraBufferCapacity = 64)
    private val outbox = Channel<Envelope>(Channel.UNLIMITED)
    private var job: Job? = null

    @Volatile
    private var token: String? = null

    /** Whether the server answers this device's polls. */
    val connectionState: StateFlow<Boolean> = connected.asStateFlow()

    /** The account's other devices that are online. */
    fun realtimeData(): Flow<List<PlayOnDeviceDto>> = devices

    fun incoming(): Flow<PlayOnIncoming> = messages

    /** Starts polling while a session is signed in, and sending what [sendControl] queues. */
    fun connect() {
        if (job != null) return
        job = scope.launch(Dispatchers.IO) {
            launch {
                for (envelope in outbox) {
                    val current = token ?: continue
                    runCatching { send(current, "POST", "/messages", json.encodeToString(Envelope.serializer(), envelope)) }
                }
            }
            auth.state.map { (it as? AuthState.ActiveSession)?.accessToken() }.distinctUntilChanged().collectLatest { session ->
                token = session
                while (session != null && baseUrl() != null) {
                    val answer = runCatching { poll(session) }.getOrNull()
                    connected.value = answer != null
                    devices.value = answer?.devices.orEmpty()
                    answer?.messages?.forEach { messages.emit(PlayOnIncoming(it.from, it.body)) }
                    delay(if (answer == null) RETRY_MS else POLL_MS)
                }
                connected.value = false
                devices.value = emptyList()
            }
        }
    }

    /**
     * Sends [body] to device [to], or to all the account's other devices when [to] is null. False
     * when it can't be sent, as while the server does not answer.
     */
    fun sendControl(to: String?, body: PlayOnMessage): Boolean =
        connected.value && outbox.trySend(Envelope(deviceId, to, body)).isSuccess

    private suspend fun poll(session: String): PollAnswer {
        val device = json.encodeToString(PlayOnDeviceDto.serializer(), PlayOnDeviceDto(deviceId, deviceName, deviceType))
        return json.decodeFromString(PollAnswer.serializer(), send(session, "POST", "/devices/$deviceId/poll", device))
    }

    private suspend fun send(session: String, method: String, path: String, body: String): String {
        val base = baseUrl()?.trimEnd('/') ?: throw IOException("No server is set for Play On")
        return http.sendToServer("$base/v1/play-on$path", session, method, body, json) { IOException(it) }
    }

    @Serializable
    private class Envelope(val from: String, val to: String? = null, val body: PlayOnMessage)

    @Serializable
    private class PollAnswer(val devices: List<PlayOnDeviceDto> = emptyList(), val messages: List<Envelope> = emptyList())

    private companion object {
        const val POLL_MS = 1_000L
        const val RETRY_MS = 3_000L
    }
}
