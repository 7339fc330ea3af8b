package com.velnoro.p3.domain.playback.browsersession

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** One service's web session brought over from a browser, as the browser gave it ([json]). */
data class BrowseItem(val service: String, val json: String)

/**
 * The browser-session store: the web session of each service brought over from a browser, kept in
 * [file] (a JSON object by service), and [session] told which services have one, so their players
 * play signed in.
 */
class BrowseOrder(private val file: File, private val session: BrowserSession) {
    class State(private val items: List<BrowseItem>) {
        fun current(): List<BrowseItem> = items
    }

    init {
        // The sessions kept from before play signed in from the start.
        runCatching { session.update(state().current().map { it.service }.toSet()) }
    }

    fun state(): State = State(read(if (file.exists()) file.readText() else "{}"))

    /** Keeps the sessions of the services [json] names, in place of theirs among [current]. */
    fun save(json: String, current: List<BrowseItem>) {
        val saved = read(json)
        val items = current.filter { old -> saved.none { it.service == old.service } } + saved
        file.parentFile?.mkdirs()
        file.writeText(JsonObject(items.associate { it.service to Json.parseToJsonElement(it.json) }).toString())
        session.update(items.map { it.service }.toSet())
    }

    private fun read(json: String): List<BrowseItem> =
        Json.parseToJsonElement(json).jsonObject.map { (service, value) -> BrowseItem(service, value.toString()) }
}
