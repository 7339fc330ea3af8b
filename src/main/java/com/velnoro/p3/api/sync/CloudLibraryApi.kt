package com.velnoro.p3.api.sync

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.future.await
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * The client of the cloud library on the program's own server, at the base URL that the setting
 * [SERVER_URL_PROPERTY] names; with none set there is no cloud library. Each account's library is
 * one document with a version that goes up on every save; a save names the version it builds on
 * and is refused ([SaveResult.Conflict]) when another device saved meanwhile.
 */
class CloudLibraryApi(
    private val baseUrl: () -> String? = ::configuredServerUrl,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build(),
) {
    /** An account's library as the server holds it. */
    class RemoteLibrary(val version: Long, val deviceId: String?, val content: JsonObject)

    sealed class SaveResult {
        data class Saved(val version: Long) : SaveResult()

        /** Another device saved first; the library is at [version] now. */
        data class Conflict(val version: Long) : SaveResult()
    }

    val isConfigured: Boolean get() = !baseUrl().isNullOrBlank()

    /** The account's library; null when it has none. */
    suspend fun fetch(accountId: String, token: String): RemoteLibrary? {
        val response = send(request(accountId, token, "").GET().build())
        if (response.statusCode() == 404) return null
        val body = checked(response).jsonObject
        return RemoteLibrary(
            version = body.getValue("version").jsonPrimitive.long,
            deviceId = (body["deviceId"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
            content = body.getValue("content").jsonObject,
        )
    }

    suspend fun save(accountId: String, token: String, baseVersion: Long, deviceId: String, content: JsonObject): SaveResult {
        val body = JsonObject(mapOf("deviceId" to JsonPrimitive(deviceId), "content" to content)).toString()
        val response = send(
            request(accountId, token, "?baseVersion=$baseVersion")
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(body))
                .build(),
        )
        if (response.statusCode() == 409) {
            return SaveResult.Conflict(Json.parseToJsonElement(response.body()).jsonObject.getValue("version").jsonPrimitive.long)
        }
        return SaveResult.Saved(checked(response).jsonObject.getValue("version").jsonPrimitive.long)
    }

    private fun request(accountId: String, token: String, query: String): HttpRequest.Builder {
        val base = baseUrl()?.trimEnd('/') ?: throw IOException("No server is set for the cloud library")
        return HttpRequest.newBuilder(URI("$base/v1/library/${URLEncoder.encode(accountId, Charsets.UTF_8)}$query"))
            .timeout(Duration.ofMinutes(2))
            .header("Authorization", "Bearer $token")
    }

    private suspend fun send(request: HttpRequest): HttpResponse<String> =
        http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()

    private fun checked(response: HttpResponse<String>) =
        if (response.statusCode() in 200..299) {
            Json.parseToJsonElement(response.body())
        } else {
            throw IOException("The cloud library answered ${response.statusCode()}")
        }

    companion object {
        /** The setting (a system property, or the APP_SERVER_URL environment variable) that names the server. */
        const val SERVER_URL_PROPERTY = "app.server.url"

        fun configuredServerUrl(): String? = System.getProperty(SERVER_URL_PROPERTY) ?: System.getenv("APP_SERVER_URL")
    }
}
