/*
 * Stand-in for the program's own server (see AppServerStub): the browser extension's sign-in,
 * kept in memory. The extension itself is not rebuilt: what it would send (a code it shows, a
 * connect link opened in its browser) comes from the user or a test over the same endpoints. The
 * program's calls are made as the account whose bearer token they carry.
 *
 *   POST /v1/browser-extension/codes        (the extension) a code for its browser {name}; answers {code}
 *   POST /v1/browser-extension/connect      a link that signs the extension in on the browser that opens it; answers {url}
 *   GET  /v1/browser-extension/link/{id}    (the browser) opens that link: the browser is the account's
 *   POST /v1/browser-extension/approve      approves the code {code} for the caller; answers {approved}
 *   GET  /v1/browser-extension/devices      the caller's browsers [{deviceId, name}]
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
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class BrowserExtensionEndpoints(private val accounts: AccountStore, private val url: () -> String) : HttpHandler {
    private val codes = mutableMapOf<String, String?>()
    private val links = mutableMapOf<String, String>()
    private val devices = mutableMapOf<String, MutableList<JsonObject>>()

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/v1/browser-extension").trimEnd('/')
        fun field(name: String) = runCatching {
            Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject[name]?.jsonPrimitive?.content
        }.getOrNull()
        if (exchange.requestMethod == "POST" && path == "/codes") {
            val code = "TNGL-${(1000..9999).random()}"
            codes[code] = field("name")
            return exchange.reply(200, JsonObject(mapOf("code" to JsonPrimitive(code))).toString())
        }
        if (exchange.requestMethod == "GET" && path.startsWith("/link/")) {
            val account = links.remove(path.removePrefix("/link/")) ?: return exchange.reply(404)
            signIn(account, null)
            return exchange.reply(200, """{"signedIn": true}""")
        }
        val caller = exchange.caller(accounts) ?: return exchange.reply(401, """{"error": "unauthorized"}""")
        when ("${exchange.requestMethod} $path") {
            "POST /connect" -> {
                val id = UUID.randomUUID().toString()
                links[id] = caller
                exchange.reply(200, JsonObject(mapOf("url" to JsonPrimitive("${url()}/v1/browser-extension/link/$id"))).toString())
            }
            "POST /approve" -> {
                val code = field("code")
                val approved = code != null && code in codes
                if (approved) signIn(caller, codes.remove(code))
                exchange.reply(200, """{"approved": $approved}""")
            }
            "GET /devices" -> exchange.reply(200, JsonArray(devices[caller].orEmpty()).toString())
            else -> exchange.reply(404)
        }
    }

    private fun signIn(account: String, name: String?) {
        devices.getOrPut(account) { mutableListOf() } += JsonObject(
            mapOf("deviceId" to JsonPrimitive(UUID.randomUUID().toString()), "name" to (name?.let(::JsonPrimitive) ?: JsonNull)),
        )
    }
}
