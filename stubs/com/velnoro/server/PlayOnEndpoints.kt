/*
 * Stand-in for the program's own server (see AppServerStub): Play On, each account's devices and
 * their playback, kept in memory. A caller's account is known by its bearer token.
 *
 *   POST /v1/play-on/devices/{id}/poll   {deviceId, name, platform}: lists the device and answers {devices:
 *                                        the account's other devices, messages: those sent to it since}
 *   POST /v1/play-on/messages            {from, to, body}: to device `to`, or without `to` to all the
 *                                        account's other devices; 404 when `to` is not listed. A status
 *                                        sent to all is kept as the sender's playback, and a device that
 *                                        joins later gets the others' kept statuses.
 *
 * A device that has not polled for ten seconds is no longer listed.
 */
package com.velnoro.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PlayOnEndpoints(private val accountOf: (String) -> String = { it }) : HttpHandler {
    private class Device(val account: String, var info: JsonElement, var seenAt: Long) {
        val inbox = mutableListOf<JsonElement>()
        var status: JsonElement? = null
    }

    private val devices = mutableMapOf<String, Device>()
    private val lock = Any()

    override fun handle(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }
            ?: return exchange.reply(401)
        val path = exchange.requestURI.path.removePrefix("/v1/play-on/").trim('/').split('/')
        val body = runCatching { Json.parseToJsonElement(exchange.requestBody.use { it.readBytes().decodeToString() }).jsonObject }
            .getOrNull() ?: return exchange.reply(400)
        when {
            exchange.requestMethod != "POST" -> exchange.reply(405)
            path.size == 3 && path[0] == "devices" && path[2] == "poll" -> exchange.reply(200, poll(accountOf(token), path[1], body).toString())
            path == listOf("messages") -> exchange.reply(if (deliver(accountOf(token), body)) 200 else 404)
            else -> exchange.reply(404)
        }
    }

    private fun poll(account: String, id: String, info: JsonElement): JsonObject = synchronized(lock) {
        val now = System.currentTimeMillis()
        val device = devices[id]?.takeIf { it.account == account && now - it.seenAt < GONE_MS }
            ?: Device(account, info, now).also { joined ->
                devices[id] = joined
                others(account, id).forEach { (otherId, other) -> other.status?.let { joined.inbox += envelope(otherId, it) } }
            }
        device.info = info
        device.seenAt = now
        val messages = JsonArray(device.inbox.toList())
        device.inbox.clear()
        JsonObject(mapOf("devices" to JsonArray(others(account, id).map { it.second.info }), "messages" to messages))
    }

    private fun deliver(account: String, message: JsonObject): Boolean = synchronized(lock) {
        val from = message["from"]?.jsonPrimitive?.content ?: return false
        val to = (message["to"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val body = message["body"] ?: return false
        val recipients = if (to == null) {
            if (body.jsonObject["type"]?.jsonPrimitive?.content == "status") devices[from]?.status = body
            others(account, from).map { it.second }
        } else {
            listOf(others(account, from).firstOrNull { it.first == to }?.second ?: return false)
        }
        recipients.forEach { it.inbox += envelope(from, body) }
        true
    }

    /** The account's listed devices but [id]. */
    private fun others(account: String, id: String): List<Pair<String, Device>> {
        val now = System.currentTimeMillis()
        return devices.filter { (key, it) -> key != id && it.account == account && now - it.seenAt < GONE_MS }.toList()
    }

    private fun envelope(from: String, body: JsonElement) = JsonObject(mapOf("from" to JsonPrimitive(from), "body" to body))

    private companion object {
        const val GONE_MS = 10_000L
    }
}
