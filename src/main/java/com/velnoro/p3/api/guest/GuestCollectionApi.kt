package com.velnoro.p3.api.guest

import com.velnoro.p3.api.sync.CloudLibraryApi
import com.velnoro.p3.domain.guest.GuestCollection
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.future.await
import kotlinx.serialization.json.Json

/**
 * The guest collections on the program's own server, at the base URL that the setting
 * [CloudLibraryApi.SERVER_URL_PROPERTY] names: what a host link's code leads to, asked without an account.
 */
class GuestCollectionApi(
    private val baseUrl: () -> String? = CloudLibraryApi::configuredServerUrl,
    private val http: HttpClient = HttpClient.newHttpClient(),
) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun collection(code: String): GuestCollection {
        val base = baseUrl()?.trimEnd('/') ?: throw IOException("No server is set for guest collections")
        val request = HttpRequest.newBuilder(URI("$base/v1/guest-collections/${URLEncoder.encode(code, Charsets.UTF_8)}")).build()
        val response = http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        if (response.statusCode() != 200) throw IOException("The server answered ${response.statusCode()}")
        return json.decodeFromString(GuestCollection.serializer(), response.body())
    }
}
