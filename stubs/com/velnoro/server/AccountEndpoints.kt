/*
 * Stand-in for the account server (see AppServerStub): the user's Tangle accounts, kept in memory.
 * Every account is a free one; nothing here makes a supporter. Where the real server would send an
 * email (the confirmation, a sign-in link, a password reset), the link it would carry is written to
 * the server's log instead, for the user to open. A refusal answers {"error": code, "message"}.
 *
 *   POST /v1/auth/register                {email, password}: a new account's session {userId, accessToken, refreshToken, tier, username}
 *   POST /v1/auth/login                   {email, password}: a session; invalid_credentials for a wrong password
 *   POST /v1/auth/refresh                 {refreshToken}: a new session
 *   POST /v1/auth/logout                  ends the session of the bearer token
 *   POST /v1/auth/resend-confirmation     {email}: logs the confirmation link again
 *   GET  /v1/auth/confirm?token=          the confirmation link: the email is confirmed
 *   POST /v1/auth/password-reset          {email}: logs the reset link
 *   GET  /v1/auth/reset?token=&password=  the reset link, with the new password
 *   POST /v1/auth/magic-link              {email, token}: logs the sign-in link for the poll [token]
 *   GET  /v1/auth/magic-link/open?token=  the sign-in link: the poll's session is made
 *   GET  /v1/auth/magic-link/{token}      the poll {status: PENDING|SUCCESS|EXPIRED, userId, accessToken, refreshToken}
 *   PUT  /v1/auth/username                {username} for the bearer token's account
 *
 * A new account's username is its email's name, made free with a number where it is taken.
 */
package com.velnoro.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The accounts, their sessions and the links the server would mail. */
class AccountStore(private val log: (String) -> Unit = ::println) {
    private class Account(val id: String, val email: String, var password: String) {
        var confirmed = false
        var username: String? = null
    }

    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, Account>()
    private val refreshTokens = mutableMapOf<String, Account>()
    private val links = mutableMapOf<String, Pair<String, Account>>()
    private val magicLinks = mutableMapOf<String, Account?>()

    /** The server's own address, for the links it logs. */
    @Volatile
    var url: String = ""

    /** The account a bearer [token] signs in as; any other token is its own caller, as tests give them. */
    @Synchronized
    fun callerOf(token: String): String = sessions[token]?.id ?: token

    @Synchronized
    internal fun handle(exchange: HttpExchange, path: String) {
        val method = exchange.requestMethod
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val body = if (method == "POST" || method == "PUT") exchange.jsonBody() else JsonObject(emptyMap())
        val email = body.text("email")?.trim()?.lowercase()
        when {
            method == "POST" && path == "register" -> {
                val password = body.text("password").orEmpty()
                if (email.isNullOrEmpty() || '@' !in email) return exchange.refuse(400, "invalid_email", "Enter a valid email address.")
                if (password.length < 8) return exchange.refuse(400, "weak_password", "Password is too weak.")
                if (email in accounts) return exchange.refuse(409, "email_taken", "An account with this email already exists.")
                val account = Account(UUID.randomUUID().toString(), email, password).also { accounts[email] = it }
                val name = email.substringBefore('@').lowercase().filter { it.isLetterOrDigit() || it in "_." }.padEnd(3, '_').take(26)
                account.username = generateSequence(name) { name + (accounts.size + (0..999).random()) }.first { taken -> accounts.values.none { it.username == taken } }
                mail(account, "confirm", "Confirm your email")
                exchange.reply(200, session(account).toString())
            }
            method == "POST" && path == "login" -> {
                val account = accounts[email]?.takeIf { it.password == body.text("password") }
                    ?: return exchange.refuse(401, "invalid_credentials", "Email or password is incorrect.")
                exchange.reply(200, session(account).toString())
            }
            method == "POST" && path == "refresh" -> {
                val account = refreshTokens.remove(body.text("refreshToken"))
                    ?: return exchange.refuse(401, "invalid_refresh_token", "Sign in again.")
                exchange.reply(200, session(account).toString())
            }
            method == "POST" && path == "logout" -> {
                sessions.remove(exchange.bearer())
                exchange.reply(204)
            }
            method == "POST" && path == "resend-confirmation" -> {
                accounts[email]?.takeIf { !it.confirmed }?.let { mail(it, "confirm", "Confirm your email") }
                exchange.reply(204)
            }
            method == "POST" && path == "password-reset" -> {
                accounts[email]?.let { mail(it, "reset", "Reset your password (add &password=<new password>)") }
                exchange.reply(204)
            }
            method == "POST" && path == "magic-link" -> {
                val token = body.text("token") ?: return exchange.refuse(400, "invalid_token", "No sign-in token.")
                magicLinks[token] = null
                accounts[email]?.let { mail(it, "magic-link/open", "Sign in to Tangle", token) }
                exchange.reply(204)
            }
            method == "GET" && path in setOf("confirm", "reset", "magic-link/open") -> {
                val token = query["token"]
                val account = links[token]?.takeIf { it.first == path }?.second ?: return exchange.text(404, "This link has expired.")
                when (path) {
                    "confirm" -> account.confirmed = true
                    "reset" -> account.password = query["password"]?.takeIf { it.length >= 8 }
                        ?: return exchange.text(400, "Add &password=<new password> (8 characters or more) to the link.")
                    else -> magicLinks[token!!] = account
                }
                links.remove(token)
                exchange.text(200, "Done: return to Tangle.")
            }
            method == "GET" && path.startsWith("magic-link/") -> {
                val token = path.removePrefix("magic-link/")
                if (token !in magicLinks) return exchange.reply(200, """{"status":"EXPIRED"}""")
                val account = magicLinks[token] ?: return exchange.reply(200, """{"status":"PENDING"}""")
                magicLinks.remove(token)
                exchange.reply(200, JsonObject(session(account) + ("status" to JsonPrimitive("SUCCESS"))).toString())
            }
            method == "PUT" && path == "username" -> {
                val account = sessions[exchange.bearer()] ?: return exchange.refuse(401, "unauthorized", "Sign in again.")
                val name = body.text("username")?.trim()?.removePrefix("@")?.lowercase().orEmpty()
                if (!name.matches(Regex("[a-z0-9_.]{3,30}"))) return exchange.refuse(400, "username_invalid", "That username can't be used.")
                if (accounts.values.any { it !== account && it.username == name }) return exchange.refuse(409, "username_taken", "That username is taken.")
                account.username = name
                exchange.reply(200, JsonObject(mapOf("username" to JsonPrimitive(name))).toString())
            }
            else -> exchange.refuse(404, "not_found", "No such request.")
        }
    }

    private fun session(account: Account): JsonObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        sessions[access] = account
        refreshTokens[refresh] = account
        return JsonObject(
            mapOf(
                "userId" to JsonPrimitive(account.id),
                "accessToken" to JsonPrimitive(access),
                "refreshToken" to JsonPrimitive(refresh),
                "tier" to JsonPrimitive("FREE"),
                "username" to JsonPrimitive(account.username),
            ),
        )
    }

    private fun mail(account: Account, kind: String, subject: String, token: String = UUID.randomUUID().toString()) {
        links[token] = kind to account
        log("$subject (${account.email}): $url/v1/auth/$kind?token=$token")
    }
}

class AccountEndpoints(private val store: AccountStore) : HttpHandler {
    override fun handle(exchange: HttpExchange) = store.handle(exchange, exchange.requestURI.path.removePrefix("/v1/auth/").trim('/'))
}

private fun HttpExchange.bearer(): String? = requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

private fun HttpExchange.refuse(status: Int, code: String, message: String) =
    reply(status, JsonObject(mapOf("error" to JsonPrimitive(code), "message" to JsonPrimitive(message))).toString())

private fun HttpExchange.text(status: Int, text: String) {
    val bytes = text.toByteArray()
    responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

private fun HttpExchange.jsonBody(): JsonObject =
    requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
