/*
 * Stand-in for the program's own server (see AppServerStub): the cloud library endpoints, each
 * account's library kept in memory with a version that goes up on every save.
 *
 *   GET /v1/library/{account}                 the library: {"version", "deviceId", "content"}; 404 when none
 *   PUT /v1/library/{account}?baseVersion=N   saves {"deviceId", "content"} when N is the current version
 *                                             (0 for none): {"version"}; else 409 with the current version
 *
 * Both need an "Authorization: Bearer ..." header.
 */
package com.velnoro.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** The saved libraries, by account. */
class CloudLibraryStore {
    class Saved(val version: Long, val deviceId: String?, val content: JsonObject)

    private val libraries = mutableMapOf<String, Saved>()

    @Synchronized
    operator fun get(account: String): Saved? = libraries[account]

    /** Saves when [baseVersion] is the current version; gives the new version, else null. */
    @Synchronized
    fun save(account: String, baseVersion: Long, deviceId: String?, content: JsonObject): Long? {
        val current = libraries[account]?.version ?: 0L
        if (baseVersion != current) return null
        libraries[account] = Saved(current + 1, deviceId, content)
        return current + 1
    }
}

class CloudLibraryEndpoints(private val store: CloudLibraryStore) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        if (!exchange.isAuthorized()) return exchange.reply(401)
        val account = URLDecoder.decode(exchange.requestURI.path.removePrefix("/v1/library/"), Charsets.UTF_8)
        if (account.isBlank() || '/' in account) return exchange.reply(404)
        when (exchange.requestMethod) {
            "GET" -> {
                val saved = store[account] ?: return exchange.reply(404)
                val body = JsonObject(
                    mapOf(
                        "version" to JsonPrimitive(saved.version),
                        "deviceId" to JsonPrimitive(saved.deviceId),
                        "content" to saved.content,
                    ),
                )
                exchange.reply(200, body.toString())
            }
            "PUT" -> {
                val baseVersion = exchange.requestURI.query.orEmpty().split('&')
                    .firstOrNull { it.startsWith("baseVersion=") }?.substringAfter('=')?.toLongOrNull()
                    ?: return exchange.reply(400)
                val request = runCatching {
                    Json.parseToJsonElement(exchange.requestBody.use { it.readBytes().decodeToString() }).jsonObject
                }.getOrNull()
                val content = request?.get("content") as? JsonObject ?: return exchange.reply(400)
                val deviceId = (request["deviceId"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                val saved = store.save(account, baseVersion, deviceId, content)
                val version = saved ?: store[account]?.version ?: 0L
                exchange.reply(if (saved != null) 200 else 409, JsonObject(mapOf("version" to JsonPrimitive(version))).toString())
            }
            else -> exchange.reply(405)
        }
    }
}
