/*
 * Stand-in for the program's own server (see AppServerStub): the Chorus feed (what each account
 * follows and what arrived from it), kept in memory. A caller is known by the bearer token it sends;
 * a refusal answers {"error": reason}. The server fetches no feed itself: the feeds it knows, and
 * what they published, are what the user or a test gives [InboxStore].
 *
 *   GET    /v1/inbox                         the caller's feed {entries, follows, handle, handleHost, checkedAtMs}
 *   POST   /v1/inbox/entries/{id}/state      sets an arrival's state {state}; answers the entry
 *   POST   /v1/inbox/entries/{id}/note       sets its note {note}; answers the entry
 *   POST   /v1/inbox/check                   checks every follow now; answers the feed
 *   POST   /v1/inbox/lookup                  what can be followed at {address} (fediverse accounts only when {fediverse})
 *   POST   /v1/inbox/follows                 follows the feed at {url} (checking it); what it published arrives
 *   DELETE /v1/inbox/follows/{id}            unfollows; its arrivals not kept leave the feed
 *   POST   /v1/inbox/follows/{id}/paused     pauses or resumes {paused}; answers the follow
 *   PUT    /v1/inbox/handle                  claims the fediverse handle {name}
 *   DELETE /v1/inbox/handle                  gives it up
 */
package com.velnoro.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The feeds the stand-in knows and each account's Chorus feed. */
class InboxStore {
    private class Feed(val found: JsonObject, val options: List<JsonObject>, val entries: List<JsonObject>)

    private class Account {
        val entries = mutableListOf<JsonObject>()
        val follows = mutableListOf<JsonObject>()
        var handle: String? = null
        var checkedAtMs: Long? = null
    }

    private val feeds = linkedMapOf<String, Feed>()
    private val accounts = mutableMapOf<String, Account>()

    /** The host the server gives fediverse handles on; null when it gives none. */
    @Volatile
    var handleHost: String? = "localhost"

    /** A page the server finds at [address]: what it is ({name, kind, ...}), its feeds ({url, format, ...}) and what it published. */
    @Synchronized
    fun addFeed(address: String, found: JsonObject, options: List<JsonObject>, entries: List<JsonObject> = emptyList()) {
        feeds[address] = Feed(found, options, entries)
    }

    /** An arrival ({id, title, publisherName, ...}) in the feed of the account whose token is [token]. */
    @Synchronized
    fun deliver(token: String, entry: JsonObject) {
        account(token).entries += entry.with("state" to JsonPrimitive("new"), "arrivedAtMs" to JsonPrimitive(entry.long("arrivedAtMs") ?: now()))
    }

    /** The account's arrivals as the server holds them. */
    @Synchronized
    fun entries(token: String): List<JsonObject> = account(token).entries.toList()

    private fun account(token: String) = accounts.getOrPut(token) { Account() }

    @Synchronized
    internal fun handle(exchange: HttpExchange, caller: String, path: List<String>) {
        val account = account(caller)
        val method = exchange.requestMethod
        when {
            path.isEmpty() && method == "GET" -> exchange.reply(200, account.toJson().toString())
            path.size == 3 && path[0] == "entries" && method == "POST" -> {
                val index = account.entries.indexOfFirst { it.string("id") == path[1] }.takeIf { it >= 0 }
                    ?: return exchange.fail(404, "not_found")
                val body = exchange.body()
                val change = when (path[2]) {
                    "state" -> listOf("state" to (body["state"] ?: JsonNull), "stateChangedAtMs" to JsonPrimitive(now()))
                    "note" -> listOf("note" to (body["note"] ?: JsonNull))
                    else -> return exchange.fail(404, "not_found")
                }
                account.entries[index] = account.entries[index].with(*change.toTypedArray())
                exchange.reply(200, account.entries[index].toString())
            }
            path == listOf("check") && method == "POST" -> {
                val now = now()
                account.checkedAtMs = now
                account.follows.replaceAll { it.with("lastCheckedAtMs" to JsonPrimitive(now)) }
                exchange.reply(200, account.toJson().toString())
            }
            path == listOf("lookup") && method == "POST" -> {
                val body = exchange.body()
                val feed = feeds[body.string("address")?.trim()]
                    ?: return exchange.reply(200, JsonObject(mapOf("problem" to JsonPrimitive("nothing_to_follow"))).toString())
                val fediverse = body["fediverse"]?.jsonPrimitive?.boolean ?: false
                val options = feed.options.filter { fediverse || it.string("protocol") != "fediverse" }
                if (options.isEmpty()) return exchange.reply(200, JsonObject(mapOf("problem" to JsonPrimitive("fediverse_off"))).toString())
                val following = account.follows.any { follow -> feed.options.any { it.string("url") == follow.string("url") } }
                exchange.reply(200, JsonObject(mapOf("found" to feed.found.with("following" to JsonPrimitive(following)), "options" to JsonArray(options))).toString())
            }
            path == listOf("follows") && method == "POST" -> {
                val body = exchange.body()
                val url = body.string("url")
                val (address, feed) = feeds.entries.firstOrNull { (_, feed) -> feed.options.any { it.string("url") == url } }?.toPair()
                    ?: return exchange.fail(404, "nothing_to_follow")
                val option = feed.options.first { it.string("url") == url }
                val follow = JsonObject(
                    mapOf(
                        "id" to JsonPrimitive(UUID.randomUUID().toString()),
                        "name" to (feed.found["name"] ?: JsonPrimitive(address)),
                        "address" to JsonPrimitive(body.string("address") ?: address),
                        "url" to JsonPrimitive(url),
                        "kind" to (feed.found["kind"] ?: JsonPrimitive("feed")),
                        "format" to (option["format"] ?: JsonPrimitive("rss")),
                        "handle" to (feed.found["handle"] ?: JsonNull),
                        "lastCheckedAtMs" to JsonPrimitive(now()),
                    ),
                )
                account.follows += follow
                // A follow checks the feed, so the account's feed is checked as of then too.
                account.checkedAtMs = follow.long("lastCheckedAtMs")
                // What the feed published before arrives too, as its back catalogue.
                feed.entries.forEach { entry ->
                    account.entries += entry.with(
                        "followId" to follow.getValue("id"),
                        "format" to follow.getValue("format"),
                        "state" to JsonPrimitive("new"),
                        "arrivedAtMs" to JsonPrimitive(now()),
                        "backCatalogue" to JsonPrimitive(true),
                    )
                }
                exchange.reply(200, follow.toString())
            }
            path.size >= 2 && path[0] == "follows" -> {
                val index = account.follows.indexOfFirst { it.string("id") == path[1] }.takeIf { it >= 0 }
                    ?: return exchange.fail(404, "not_found")
                when {
                    path.size == 2 && method == "DELETE" -> {
                        account.follows.removeAt(index)
                        account.entries.removeAll { it.string("followId") == path[1] && it.string("state") != "kept" }
                        exchange.reply(204)
                    }
                    path.size == 3 && path[2] == "paused" && method == "POST" -> {
                        account.follows[index] = account.follows[index].with("paused" to (exchange.body()["paused"] ?: JsonPrimitive(false)))
                        exchange.reply(200, account.follows[index].toString())
                    }
                    else -> exchange.fail(405, "not_allowed")
                }
            }
            path == listOf("handle") && method == "PUT" -> {
                val host = handleHost ?: return exchange.fail(409, "handles_off")
                val name = exchange.body().string("name") ?: return exchange.fail(400, "invalid_handle")
                if (account.handle != null) return exchange.fail(409, "handle_already_set")
                if (accounts.values.any { it.handle == name }) return exchange.fail(409, "handle_taken")
                account.handle = name
                exchange.reply(200, JsonObject(mapOf("name" to JsonPrimitive(name), "host" to JsonPrimitive(host))).toString())
            }
            path == listOf("handle") && method == "DELETE" -> {
                account.handle = null
                exchange.reply(204)
            }
            else -> exchange.fail(404, "not_found")
        }
    }

    private fun Account.toJson() = JsonObject(
        mapOf(
            "entries" to JsonArray(entries),
            "follows" to JsonArray(follows),
            "handle" to (handle?.let { name -> handleHost?.let { JsonObject(mapOf("name" to JsonPrimitive(name), "host" to JsonPrimitive(it))) } } ?: JsonNull),
            "handleHost" to (handleHost?.let { JsonPrimitive(it) } ?: JsonNull),
            "checkedAtMs" to (checkedAtMs?.let { JsonPrimitive(it) } ?: JsonNull),
        ),
    )

    private fun now() = System.currentTimeMillis()
}

/** Hands each /v1/inbox request to [store] as its caller's. */
class InboxEndpoints(private val store: InboxStore, private val accounts: AccountStore) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val caller = exchange.caller(accounts) ?: return exchange.fail(401, "unauthorized")
        store.handle(exchange, caller, exchange.requestURI.path.removePrefix("/v1/inbox").trim('/').split('/').filter { it.isNotEmpty() })
    }
}

private fun HttpExchange.fail(status: Int, reason: String) = reply(status, JsonObject(mapOf("error" to JsonPrimitive(reason))).toString())

private fun HttpExchange.body(): JsonObject =
    requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())

private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.content?.toLongOrNull()

private fun JsonObject.with(vararg values: Pair<String, JsonElement>) = JsonObject(this + values)
