/*
 * Stand-in for the program's own server (see AppServerStub): shared playlists, kept in memory. A
 * caller is known by the bearer token it sends; a refusal answers {"error": reason}.
 *
 *   GET    /v1/shared-playlists                        the caller's shared lists
 *   POST   /v1/shared-playlists                        shares a list {name, kind, ownerName, tracks}; the caller owns it
 *   POST   /v1/shared-playlists/{id}/collaboration     the owner makes a collaboration link
 *   DELETE /v1/shared-playlists/{id}/collaboration     the owner drops it; members stop being collaborators
 *   DELETE /v1/shared-playlists/{id}                   the owner stops sharing
 *   POST   /v1/shared-playlists/{id}/leave             a member leaves
 *   GET    /v1/shared-playlists/invites/{token}        what an invite link leads to
 *   POST   /v1/shared-playlists/invites/{token}/join   joins {name}; through a collaboration link as a collaborator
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
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SharedPlaylistEndpoints(private val accounts: AccountStore) : HttpHandler {
    private class Member(val token: String, val name: String?, val owner: Boolean, var collaborator: Boolean)

    private class SharedList(
        val id: String,
        val name: String,
        val kind: String,
        val tracks: JsonElement,
        val inviteToken: String,
        var collaborationToken: String? = null,
        val members: MutableList<Member> = mutableListOf(),
    )

    private val lists = linkedMapOf<String, SharedList>()

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        val caller = exchange.caller(accounts) ?: return exchange.fail(401, "unauthorized")
        val path = exchange.requestURI.path.removePrefix("/v1/shared-playlists").trim('/').split('/').filter { it.isNotEmpty() }
        val method = exchange.requestMethod
        when {
            path.isEmpty() && method == "GET" ->
                exchange.reply(200, JsonArray(lists.values.filter { list -> list.members.any { it.token == caller } }.map { it.toJson(caller) }).toString())
            path.isEmpty() && method == "POST" -> {
                val body = exchange.body()
                val list = SharedList(newId(), body.string("name") ?: return exchange.fail(400, "bad_request"), body.string("kind") ?: "PLAYLIST", body["tracks"] ?: JsonArray(emptyList()), newId())
                list.members += Member(caller, body.string("ownerName"), owner = true, collaborator = false)
                lists[list.id] = list
                exchange.reply(200, list.toJson(caller).toString())
            }
            path.size >= 2 && path[0] == "invites" -> {
                val token = path[1]
                val list = lists.values.firstOrNull { it.inviteToken == token || it.collaborationToken == token }
                    ?: return exchange.fail(404, "invalid_invite")
                val asCollaborator = token == list.collaborationToken
                when {
                    path.size == 2 && method == "GET" -> exchange.reply(200, list.invite(caller, asCollaborator).toString())
                    path.size == 3 && path[2] == "join" && method == "POST" -> {
                        val member = list.members.firstOrNull { it.token == caller }
                        if (member == null) {
                            list.members += Member(caller, exchange.body().string("name"), owner = false, collaborator = asCollaborator)
                        } else if (asCollaborator) {
                            member.collaborator = true
                        }
                        exchange.reply(200, list.toJson(caller).toString())
                    }
                    else -> exchange.fail(405, "not_allowed")
                }
            }
            else -> {
                val list = lists[path[0]]?.takeIf { list -> list.members.any { it.token == caller } }
                    ?: return exchange.fail(404, "not_found")
                val isOwner = list.members.first { it.token == caller }.owner
                when {
                    path.size == 1 && method == "DELETE" ->
                        if (isOwner) lists.remove(list.id).let { exchange.reply(204) } else exchange.fail(403, "not_owner")
                    path.size == 2 && path[1] == "leave" && method == "POST" ->
                        if (isOwner) exchange.fail(403, "not_owner") else list.members.removeAll { it.token == caller }.let { exchange.reply(204) }
                    path.size == 2 && path[1] == "collaboration" && !isOwner -> exchange.fail(403, "not_owner")
                    path.size == 2 && path[1] == "collaboration" && method == "POST" -> {
                        list.collaborationToken = list.collaborationToken ?: newId()
                        exchange.reply(200, list.toJson(caller).toString())
                    }
                    path.size == 2 && path[1] == "collaboration" && method == "DELETE" -> {
                        list.collaborationToken = null
                        list.members.forEach { it.collaborator = false }
                        exchange.reply(204)
                    }
                    else -> exchange.fail(405, "not_allowed")
                }
            }
        }
    }

    private fun SharedList.toJson(caller: String): JsonObject {
        val me = members.first { it.token == caller }
        val canEdit = me.owner || me.collaborator
        return JsonObject(
            mapOf(
                "playlistId" to JsonPrimitive(id),
                "name" to JsonPrimitive(name),
                "kind" to JsonPrimitive(kind),
                "role" to JsonPrimitive(if (me.owner) "OWNER" else "MEMBER"),
                "canEdit" to JsonPrimitive(canEdit),
                "collaborative" to JsonPrimitive(collaborationToken != null),
                "inviteUrl" to JsonPrimitive(linkOf(inviteToken)),
                "collaborationUrl" to (collaborationToken?.takeIf { canEdit }?.let { JsonPrimitive(linkOf(it)) } ?: JsonNull),
                "members" to JsonArray(
                    members.map { member ->
                        JsonObject(
                            mapOf(
                                "name" to JsonPrimitive(member.name),
                                "role" to JsonPrimitive(if (member.owner) "OWNER" else "MEMBER"),
                                "collaborator" to JsonPrimitive(member.collaborator),
                            ),
                        )
                    },
                ),
                "tracks" to tracks,
            ),
        )
    }

    private fun SharedList.invite(caller: String, asCollaborator: Boolean) = JsonObject(
        mapOf(
            "playlistId" to JsonPrimitive(id),
            "name" to JsonPrimitive(name),
            "kind" to JsonPrimitive(kind),
            "ownerName" to JsonPrimitive(members.firstOrNull { it.owner }?.name),
            "memberCount" to JsonPrimitive(members.size),
            "trackCount" to JsonPrimitive((tracks as? JsonArray)?.size ?: 0),
            "alreadyMember" to JsonPrimitive(members.any { it.token == caller }),
            "collaborator" to JsonPrimitive(asCollaborator),
        ),
    )

    private fun linkOf(token: String) = "https://links.example/join/$token"

    private fun newId() = UUID.randomUUID().toString().replace("-", "")

    private fun HttpExchange.body(): JsonObject =
        runCatching { Json.parseToJsonElement(requestBody.readBytes().decodeToString()).jsonObject }.getOrDefault(JsonObject(emptyMap()))

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun HttpExchange.fail(status: Int, reason: String) = reply(status, JsonObject(mapOf("error" to JsonPrimitive(reason))).toString())
}
