package com.velnoro.p3.platform.opensubsonic

import com.velnoro.p3.data.preferences.PreferenceFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The music-server accounts signed in on this device, kept in the settings file (a JSON list under
 * [KEY]); an account's key is its server and username.
 */
class SignedInAccountsMonitor(private val file: PreferenceFile) {
    private val state = MutableStateFlow(read())

    val accounts: StateFlow<List<OpenSubsonicAccount>> = state.asStateFlow()

    fun accounts(): StateFlow<List<OpenSubsonicAccount>> = accounts

    fun observeAccounts(): Flow<List<OpenSubsonicAccount>> = accounts

    fun find(serverUrl: String, username: String): OpenSubsonicAccount? =
        state.value.firstOrNull { it.key == OpenSubsonicAccount.key(serverUrl, username) }

    /** Stores [account] in place of the one with its key. */
    @Synchronized
    fun save(account: OpenSubsonicAccount) {
        write(state.value.filterNot { it.key == account.key } + account)
    }

    @Synchronized
    fun remove(serverUrl: String, username: String) {
        write(state.value.filterNot { it.key == OpenSubsonicAccount.key(serverUrl, username) })
    }

    private fun write(accounts: List<OpenSubsonicAccount>) {
        file[KEY] = JsonArray(accounts.map(::toJson)).toString()
        state.value = accounts
    }

    private fun read(): List<OpenSubsonicAccount> {
        val list = file[KEY]?.let { runCatching { Json.parseToJsonElement(it) as JsonArray }.getOrNull() } ?: return emptyList()
        return list.mapNotNull { element ->
            val item = element as? JsonObject ?: return@mapNotNull null
            fun text(name: String) = (item[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
            OpenSubsonicAccount(
                serverUrl = text("serverUrl") ?: return@mapNotNull null,
                username = text("username") ?: return@mapNotNull null,
                password = text("password").orEmpty(),
                profile = text("profile")?.let { OpenSubsonicProfile.of(it.removePrefix("server:").ifBlank { null }) },
                ownsLibrary = item["ownsLibrary"]?.jsonPrimitive?.booleanOrNull,
                credentials = text("accessToken")?.let(::OpenSubsonicCredentials),
            )
        }
    }

    private fun toJson(account: OpenSubsonicAccount) = JsonObject(
        mapOf(
            "serverUrl" to JsonPrimitive(account.serverUrl),
            "username" to JsonPrimitive(account.username),
            "password" to JsonPrimitive(account.password),
            "profile" to (account.profile?.let { JsonPrimitive(profileName(it)) } ?: JsonNull),
            "ownsLibrary" to JsonPrimitive(account.ownsLibrary),
            "accessToken" to JsonPrimitive(account.credentials?.accessToken),
        ),
    )

    private fun profileName(profile: OpenSubsonicProfile): String = when (profile) {
        OpenSubsonicProfile.Funkwhale -> "funkwhale"
        OpenSubsonicProfile.Bandcamp -> "bandcamp"
        is OpenSubsonicProfile.PersonalServer -> "server:${profile.serverType.orEmpty()}"
    }

    companion object {
        const val KEY = "opensubsonic_accounts"
    }
}
