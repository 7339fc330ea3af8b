/*
 * Stand-in for the program's own server (see AppServerStub): the feature flags, kept in memory.
 *
 *   GET /v1/flags   the flags: {"key": true|false, ...}
 *   PUT /v1/flags   sets the flags the body names ({"key": true|false, ...}); answers all of them
 */
package com.velnoro.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class FeatureFlagEndpoints : HttpHandler {
    private val flags = mutableMapOf<String, Boolean>()

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path.trimEnd('/') != "/v1/flags") return exchange.reply(404)
        when (exchange.requestMethod) {
            "GET" -> Unit
            "PUT" -> Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
                .forEach { (key, value) -> flags[key] = value.jsonPrimitive.boolean }
            else -> return exchange.reply(405)
        }
        exchange.reply(200, JsonObject(flags.mapValues { JsonPrimitive(it.value) }).toString())
    }
}
