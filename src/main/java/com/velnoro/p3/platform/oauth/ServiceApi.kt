package com.velnoro.p3.platform.oauth

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import com.velnoro.p3.domain.sync.SourceDisconnectedException
import kotlinx.coroutines.future.await
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * A music service's web API: JSON over HTTP at the base URL the setting "<service>.api.url" names
 * (else [defaultBaseUrl]), called with the access token of [auth].
 */
open class ServiceApi(
    private val auth: ServiceAuth,
    private val defaultBaseUrl: String,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build(),
) {
    val baseUrl: String get() = (System.getProperty("${auth.service}.api.url") ?: defaultBaseUrl).trimEnd('/')

    /**
     * GETs [path]; fails while signed out (the account must be connected again) or when the service
     * refuses. A [public] page is read without the sign-in.
     */
    suspend fun get(path: String, public: Boolean = false): JsonElement {
        val token = auth.token ?: if (public) null else throw SourceDisconnectedException("Not signed in to ${auth.service}")
        val request = HttpRequest.newBuilder(URI("$baseUrl$path"))
            .timeout(Duration.ofSeconds(30))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .GET()
            .build()
        val response = http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        if (response.statusCode() !in 200..299) throw IOException("${auth.service} answered ${response.statusCode()}")
        return Json.parseToJsonElement(response.body())
    }
}
