/*
 * Stand-in for the program's own server (see AppServerStub): the guest collections that hosts share,
 * kept in memory, from the data file or a test's call. Asked without an account.
 *
 *   GET /v1/guest-collections/{code}   the collection a host link's code leads to:
 *                                      {hostName, trackCount, sourcePrompt: ["<source key>", ...]}
 */
package com.velnoro.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class GuestCollectionEndpoints : HttpHandler {
    private val collections = mutableMapOf<String, JsonObject>()

    /** Serves the collection of [hostName] under [code]. */
    @Synchronized
    fun add(code: String, hostName: String, trackCount: Int, sources: List<String>) {
        collections[code] = JsonObject(mapOf("hostName" to JsonPrimitive(hostName), "trackCount" to JsonPrimitive(trackCount),
            "sourcePrompt" to JsonArray(sources.map(::JsonPrimitive))))
    }

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") return exchange.reply(405)
        val code = exchange.requestURI.path.removePrefix("/v1/guest-collections").trim('/')
        collections[code]?.let { exchange.reply(200, it.toString()) } ?: exchange.reply(404, """{"error": "not_found"}""")
    }
}
