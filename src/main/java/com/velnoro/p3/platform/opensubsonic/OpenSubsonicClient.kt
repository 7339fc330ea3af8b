package com.velnoro.p3.platform.opensubsonic

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import kotlinx.coroutines.future.await
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The client of a music server's Subsonic API (/rest/<method>.view, JSON answers), and of
 * Funkwhale's own API (/api/v1/...) where a Funkwhale account's uploads are told apart. Requests
 * are signed as the Subsonic API asks: the username, a salt and the MD5 of password and salt.
 */
class OpenSubsonicClient(
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build(),
) {
    /** A Subsonic answer: "ok" with its body, or "failed" with the error's [code]. */
    sealed interface Answer {
        data class Ok(val body: JsonObject) : Answer

        data class Failed(val code: Int, val message: String?) : Answer
    }

    /**
     * Looks the server up at [address]; an address without a scheme is tried as https, then as
     * http. Any Subsonic answer (even a refused, unsigned ping) tells a music server.
     */
    suspend fun probe(address: String): Either<OpenSubsonicConnectError, OpenSubsonicServer> {
        val trimmed = address.trim().trimEnd('/')
        val candidates = if ("://" in trimmed) listOf(trimmed) else listOf("https://$trimmed", "http://$trimmed")
        var error = OpenSubsonicConnectError.Exhausted
        for (url in candidates) {
            val response = try {
                get("$url/rest/ping.view?${common()}")
            } catch (e: IOException) {
                continue
            } catch (e: IllegalArgumentException) {
                continue
            }
            val body = subsonicResponse(response.body())
            if (body == null) {
                error = OpenSubsonicConnectError.Unreachable
                continue
            }
            val type = body["type"]?.jsonPrimitive?.content
            return OpenSubsonicServer(
                url = url,
                profile = OpenSubsonicProfile.of(type),
                serverVersion = body["serverVersion"]?.jsonPrimitive?.content,
            ).right()
        }
        return error.left()
    }

    /** Calls the Subsonic [method] as [username]; null when the server could not be reached or did not answer as one. */
    suspend fun call(serverUrl: String, username: String, password: String, method: String, params: Map<String, String> = emptyMap()): Answer? {
        val response = try {
            get(signedUrl(serverUrl, username, password, method, params))
        } catch (e: IOException) {
            return null
        }
        val body = subsonicResponse(response.body()) ?: return null
        return if (body["status"]?.jsonPrimitive?.content == "ok") {
            Answer.Ok(body)
        } else {
            val error = body["error"] as? JsonObject
            Answer.Failed(error?.get("code")?.jsonPrimitive?.intOrNull ?: 0, error?.get("message")?.jsonPrimitive?.content)
        }
    }

    /** The address of the Subsonic [method], signed for [username] with a new salt. */
    fun signedUrl(serverUrl: String, username: String, password: String, method: String, params: Map<String, String> = emptyMap()): String {
        val salt = ByteArray(6).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val query = buildString {
            append("u=").append(encode(username))
            append("&t=").append(md5(password + salt)).append("&s=").append(salt)
            append('&').append(common())
            params.forEach { (key, value) -> append('&').append(key).append('=').append(encode(value)) }
        }
        return "${serverUrl.trimEnd('/')}/rest/$method.view?$query"
    }

    /** Checks the account's password with a signed ping. */
    suspend fun verify(serverUrl: String, username: String, password: String): OpenSubsonicConnectError? =
        when (val answer = call(serverUrl, username, password, "ping")) {
            null -> OpenSubsonicConnectError.Exhausted
            is Answer.Ok -> null
            is Answer.Failed -> errorOf(answer.code)
        }

    /** How many tracks the server's library holds, as its last scan counted them; null when unknown. */
    suspend fun countTracks(serverUrl: String, username: String, password: String): Int? {
        val answer = call(serverUrl, username, password, "getScanStatus") as? Answer.Ok ?: return null
        return (answer.body["scanStatus"] as? JsonObject)?.get("count")?.jsonPrimitive?.intOrNull
    }

    /**
     * The Funkwhale user that [accessToken] belongs to (GET /api/v1/users/me); InvalidToken when the
     * pod refuses it.
     */
    suspend fun funkwhaleUsername(serverUrl: String, accessToken: String): Either<OpenSubsonicConnectError, String> {
        val response = try {
            get("${serverUrl.trimEnd('/')}/api/v1/users/me", accessToken)
        } catch (e: IOException) {
            return OpenSubsonicConnectError.Exhausted.left()
        }
        return when (response.statusCode()) {
            in 200..299 -> parse(response.body())?.jsonObject?.get("username")?.jsonPrimitive?.content
                ?.right() ?: OpenSubsonicConnectError.InvalidToken.left()
            401 -> OpenSubsonicConnectError.InvalidToken.left()
            403 -> OpenSubsonicConnectError.NoUserPermissions.left()
            else -> OpenSubsonicConnectError.Unreachable.left()
        }
    }

    /** The bytes at [url] (a cover's address); null when there are none. */
    suspend fun fetch(url: String): ByteArray? {
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30)).GET().build()
        val response = try {
            http.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).await()
        } catch (e: IOException) {
            return null
        }
        return response.body().takeIf { response.statusCode() in 200..299 && it.isNotEmpty() }
    }

    private suspend fun get(url: String, bearer: String? = null): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30)).GET()
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .build()
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
    }

    private fun subsonicResponse(text: String): JsonObject? =
        (parse(text) as? JsonObject)?.get("subsonic-response") as? JsonObject

    private fun parse(text: String): JsonElement? = runCatching { Json.parseToJsonElement(text) }.getOrNull()

    private fun common(): String = "v=$API_VERSION&c=$CLIENT_NAME&f=json"

    companion object {
        const val API_VERSION = "1.16.1"
        const val CLIENT_NAME = "Tangle"

        private val random = SecureRandom()

        /** The Subsonic API's error codes, as the connect form tells them. */
        fun errorOf(code: Int): OpenSubsonicConnectError = when (code) {
            40 -> OpenSubsonicConnectError.InvalidCredentials
            41, 42 -> OpenSubsonicConnectError.Unsupported
            44 -> OpenSubsonicConnectError.InvalidToken
            50 -> OpenSubsonicConnectError.NoUserPermissions
            else -> OpenSubsonicConnectError.Unreachable
        }

        fun md5(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)
    }
}
