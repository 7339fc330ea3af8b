package com.velnoro.p3.platform.browserextension

import com.velnoro.p3.api.sync.CloudLibraryApi
import com.velnoro.p3.api.sync.sendToServer
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.p3.platform.errors.PlatformException
import java.io.IOException
import java.net.http.HttpClient
import java.time.Duration
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A browser the account's extension is signed in on; [name] is null when the extension gave none. */
@Serializable
data class BrowserDevice(val deviceId: String, val name: String? = null)

/**
 * The browser extension's side of the program's own server, at the base URL that the setting
 * [CloudLibraryApi.SERVER_URL_PROPERTY] names, as the signed-in account: a link that signs the
 * extension in on the browser that opens it, the approval of a code the extension shows, and the
 * browsers it is signed in on. Signed out, or with no server set, each call fails.
 */
class BrowserExtensionClient(
    private val session: AuthSession,
    private val baseUrl: () -> String? = CloudLibraryApi::configuredServerUrl,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build(),
) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun createConnectUrl(): String? = send<ConnectLink>("POST", "/connect").url

    /** Whether the server took [code]; false when it knows no such code (or it expired). */
    suspend fun approveCode(code: String): Boolean =
        send<Approval>("POST", "/approve", json.encodeToString(CodeBody(code))).approved

    suspend fun listDevices(): List<BrowserDevice> = send("GET", "/devices")

    @Serializable
    private data class ConnectLink(val url: String? = null)

    @Serializable
    private data class CodeBody(val code: String)

    @Serializable
    private data class Approval(val approved: Boolean = false)

    private suspend inline fun <reified T> send(method: String, path: String, body: String? = null): T {
        val base = baseUrl()?.trimEnd('/') ?: throw IOException("No server is set for the browser extension")
        val token = (session.state.value as? AuthState.ActiveSession)?.accessToken() ?: throw IOException("Not signed in")
        return json.decodeFromString(http.sendToServer("$base/v1/browser-extension$path", token, method, body, json) { PlatformException(it) })
    }
}
