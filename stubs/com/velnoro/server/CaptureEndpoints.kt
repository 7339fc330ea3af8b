/*
 * Stand-in for the program's own server (see AppServerStub): each account's captures, the posts and
 * links shared with Tangle from another app, kept in memory. The sharing apps (the phone's share
 * sheet, the browser extension) are not rebuilt: what they would send comes from the user or a test,
 * as the account whose bearer token it carries.
 *
 *   POST   /v1/captures        (the sharing app) shares {text, provider}; answers the capture {id, text, provider, createdAtMs}
 *   GET    /v1/captures        the caller's captures, oldest first
 *   DELETE /v1/captures/{id}   the program has settled it (saved or deleted)
 */
package com.velnoro.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CaptureEndpoints(private val accounts: AccountStore) : HttpHandler {
    private val captures = mutableMapOf<String, MutableList<JsonObject>>()

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        val caller = exchange.caller(accounts) ?: return exchange.reply(401, """{"error": "unauthorized"}""")
        val list = captures.getOrPut(caller) { mutableListOf() }
        val id = exchange.requestURI.path.removePrefix("/v1/captures").trim('/')
        when {
            id.isEmpty() && exchange.requestMethod == "GET" -> exchange.reply(200, JsonArray(list).toString())
            id.isEmpty() && exchange.requestMethod == "POST" -> {
                val body = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
                val text = body?.get("text")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                    ?: return exchange.reply(400, """{"error": "missing_text"}""")
                val capture = JsonObject(
                    mapOf(
                        "id" to JsonPrimitive(UUID.randomUUID().toString()),
                        "text" to JsonPrimitive(text),
                        "provider" to (body["provider"] ?: JsonNull),
                        "createdAtMs" to JsonPrimitive(System.currentTimeMillis()),
                    ),
                )
                list += capture
                exchange.reply(201, capture.toString())
            }
            id.isNotEmpty() && exchange.requestMethod == "DELETE" ->
                if (list.removeIf { it["id"]?.jsonPrimitive?.content == id }) exchange.reply(204) else exchange.reply(404, """{"error": "not_found"}""")
            else -> exchange.reply(405)
        }
    }
}
