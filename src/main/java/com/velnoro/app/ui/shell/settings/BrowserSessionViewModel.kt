package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.playback.browsersession.BrowseOrder
import com.velnoro.p3.domain.playback.browsersession.BrowserProfile
import com.velnoro.p3.domain.playback.browsersession.BrowserSessionImportStep
import com.velnoro.p3.domain.playback.browsersession.SessionUiModel
import java.io.File
import java.sql.DriverManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The import of a streaming service's sign-in from a browser profile (Settings → Library's
 * Streaming sign-in, while the browser_session_import flag is on): the Firefox profiles found under
 * [home], the signed-in hosts of the
 * chosen one, and the import, which keeps the chosen hosts' cookies by service in [order], so the
 * service's player plays signed in.
 */
class BrowserSessionViewModel(
    private val order: BrowseOrder,
    importEnabled: StateFlow<Boolean>,
    private val scope: CoroutineScope,
    private val home: File = File(System.getProperty("user.home")),
) {
    private val mutableState = MutableStateFlow(BrowserSessionImportUiState())
    val state: StateFlow<BrowserSessionImportUiState> = mutableState.asStateFlow()

    private class Cookie(val service: String, val host: String, val fields: JsonObject)

    /** The cookies of the profile on the host step. */
    private var cookies: List<Cookie> = emptyList()

    /** The profile step the host step came from, for Back. */
    private var profileStep: BrowserSessionImportStep.ChooseProfile? = null

    init {
        scope.launch {
            importEnabled.collect { on -> mutableState.update { it.copy(settingsCopy = if (on) settingsCopy() else null) } }
        }
    }

    fun open() {
        mutableState.update { it.copy(busy = true) }
        scope.launch {
            val profiles = withContext(Dispatchers.IO) { findProfiles() }
            mutableState.update { it.copy(busy = false, step = BrowserSessionImportStep.ChooseProfile(profiles, profiles.singleOrNull()?.id)) }
        }
    }

    fun selectProfile(id: String) = updateStep<BrowserSessionImportStep.ChooseProfile> { it.copy(selected = id) }

    fun continueFromProfile() {
        val step = mutableState.value.step as? BrowserSessionImportStep.ChooseProfile ?: return
        val profile = step.profiles.firstOrNull { it.id == step.selected } ?: return
        profileStep = step
        mutableState.update { it.copy(busy = true) }
        scope.launch {
            val next = runCatching { withContext(Dispatchers.IO) { readCookies(File(profile.id)) } }.fold(
                onSuccess = { read ->
                    cookies = read
                    if (read.isEmpty()) {
                        BrowserSessionImportStep.Failed("${profile.name} isn't signed in to Spotify or Tidal.", step)
                    } else {
                        val hosts = read.map { it.host }.distinct().sorted()
                        BrowserSessionImportStep.ChooseHosts(profile, hosts, hosts.toSet())
                    }
                },
                onFailure = { BrowserSessionImportStep.Failed("Couldn't read ${profile.name}. Close the browser and try again.", step) },
            )
            mutableState.update { it.copy(busy = false, step = next) }
        }
    }

    fun setExpanded(expanded: Boolean) = updateStep<BrowserSessionImportStep.ChooseHosts> { it.copy(expanded = expanded) }

    fun toggleHost(host: String) = updateStep<BrowserSessionImportStep.ChooseHosts> {
        it.copy(selected = if (host in it.selected) it.selected - host else it.selected + host)
    }

    fun `import`() {
        val step = mutableState.value.step as? BrowserSessionImportStep.ChooseHosts ?: return
        val chosen = cookies.filter { it.host in step.selected }
        if (chosen.isEmpty()) return
        mutableState.update { it.copy(busy = true) }
        scope.launch {
            val byService = chosen.groupBy { it.service }
            val json = JsonObject(byService.mapValues { (_, list) -> JsonObject(mapOf("cookies" to JsonArray(list.map { it.fields }))) })
            val next = runCatching { withContext(Dispatchers.IO) { order.save(json.toString(), order.state().current()) } }.fold(
                onSuccess = { BrowserSessionImportStep.Done(byService.keys.map(::serviceName)) },
                onFailure = { BrowserSessionImportStep.Failed("Couldn't keep the sign-in. Try again.", step) },
            )
            mutableState.update { it.copy(busy = false, step = next, settingsCopy = it.settingsCopy?.let { settingsCopy() }) }
        }
    }

    /** From the host step back to the profiles; from the profiles, closed. */
    fun back() {
        when (val step = mutableState.value.step) {
            is BrowserSessionImportStep.ChooseHosts -> profileStep?.let(::restore) ?: open()
            is BrowserSessionImportStep.Failed -> restore(step.retry)
            else -> dismiss()
        }
    }

    fun restore(step: BrowserSessionImportStep) = mutableState.update { it.copy(step = step) }

    fun dismiss() {
        cookies = emptyList()
        mutableState.update { it.copy(step = null, busy = false) }
    }

    private inline fun <reified T : BrowserSessionImportStep> updateStep(crossinline change: (T) -> T) =
        mutableState.update { state -> (state.step as? T)?.let { state.copy(step = change(it)) } ?: state }

    private fun settingsCopy(): SessionUiModel {
        val saved = runCatching { order.state().current().map { serviceName(it.service) } }.getOrDefault(emptyList())
        return SessionUiModel(
            statusText = if (saved.isEmpty()) {
                "Spotify and Tidal play previews. Bring over your sign-in from a browser to play whole tracks."
            } else {
                "${saved.joinToString(" and ")} ${if (saved.size == 1) "plays" else "play"} signed in, with the sign-in from your browser."
            },
            actionLabel = "Import from browser",
        )
    }

    private fun findProfiles(): List<BrowserProfile> =
        listOf(".mozilla/firefox", "snap/firefox/common/.mozilla/firefox", "Library/Application Support/Firefox/Profiles", "AppData/Roaming/Mozilla/Firefox/Profiles")
            .flatMap { profileDirs(File(home, it)) }
            .mapNotNull { dir -> File(dir, "cookies.sqlite").takeIf(File::isFile)?.let { BrowserProfile(it.path, "Firefox · ${dir.name.substringAfter('.')}") } }

    private fun profileDirs(root: File): List<File> = root.listFiles()?.filter(File::isDirectory)?.sortedBy { it.name }.orEmpty()

    /** The profile's cookies of the services' hosts, read from a copy (the browser may hold the file). */
    private fun readCookies(file: File): List<Cookie> {
        val copy = File.createTempFile("browser-cookies", ".sqlite")
        try {
            file.copyTo(copy, overwrite = true)
            DriverManager.getConnection("jdbc:sqlite:${copy.path}").use { db ->
                val read = mutableListOf<Cookie>()
                db.createStatement().use { st ->
                    st.executeQuery("SELECT host, name, value, path, expiry, isSecure, isHttpOnly FROM moz_cookies").use { rows ->
                        while (rows.next()) {
                            val host = rows.getString(1)
                            val service = SERVICES.entries.firstOrNull { (_, domain) -> host.trimStart('.') == domain || host.endsWith(".$domain") }?.key ?: continue
                            val value = rows.getString(3).takeUnless { it.isNullOrEmpty() } ?: continue
                            read += Cookie(
                                service,
                                host,
                                JsonObject(
                                    mapOf(
                                        "host" to JsonPrimitive(host),
                                        "name" to JsonPrimitive(rows.getString(2)),
                                        "value" to JsonPrimitive(value),
                                        "path" to JsonPrimitive(rows.getString(4)),
                                        "expires" to JsonPrimitive(rows.getLong(5)),
                                        "secure" to JsonPrimitive(rows.getInt(6) != 0),
                                        "httpOnly" to JsonPrimitive(rows.getInt(7) != 0),
                                    ),
                                ),
                            )
                        }
                    }
                }
                return read
            }
        } finally {
            copy.delete()
        }
    }

    private companion object {
        /** The services whose players play signed in, by the domain of their sign-in. */
        val SERVICES = mapOf("spotify" to "spotify.com", "tidal" to "tidal.com")

        fun serviceName(service: String) = service.replaceFirstChar { it.uppercase() }
    }
}
