package com.velnoro.p3.api.sync

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.future.await
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Sends one JSON request to the program's own server as the account whose access [token] it carries
 * and returns the answer's body. A refusal throws [failure] with the server's "error" code, or
 * "http_<status>" when it gives none.
 */
internal suspend fun HttpClient.sendToServer(
    url: String,
    token: String,
    method: String,
    body: String?,
    json: Json,
    failure: (String) -> Exception,
): String {
    val request = HttpRequest.newBuilder(URI(url))
        .timeout(Duration.ofSeconds(30))
        .header("Authorization", "Bearer $token")
        .header("Content-Type", "application/json")
        .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        .build()
    val response = sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
    if (response.statusCode() !in 200..299) {
        val reason = runCatching { json.parseToJsonElement(response.body()).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()
        throw failure(reason ?: "http_${response.statusCode()}")
    }
    return response.body()
}
