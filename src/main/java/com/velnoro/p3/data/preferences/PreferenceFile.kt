package com.velnoro.p3.data.preferences

import com.velnoro.p3.data.room.DatabaseLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The settings file (preferences.json in the program's data folder): text values by key, written
 * through on every change. Kept apart from the library database, so restoring a library backup
 * leaves the settings as they are.
 */
class PreferenceFile(private val file: File = File(DatabaseLocation.dataFolder(), FILE_NAME)) {
    private val state = MutableStateFlow(load())
    private val changedKeys = MutableSharedFlow<String>(extraBufferCapacity = 64)

    /** Every value, now and after each change. */
    val values: StateFlow<Map<String, String>> = state.asStateFlow()

    /** The key of each value that changes. */
    val changes: Flow<String> = changedKeys.asSharedFlow()

    operator fun get(key: String): String? = state.value[key]

    /** Stores [value] under [key]; null removes it. */
    operator fun set(key: String, value: String?) {
        synchronized(this) {
            val current = state.value
            if (current[key] == value) return
            val next = if (value == null) current - key else current + (key to value)
            save(next)
            state.value = next
        }
        changedKeys.tryEmit(key)
    }

    fun observe(key: String): Flow<String?> = state.map { it[key] }.distinctUntilChanged()

    private fun load(): Map<String, String> {
        if (!file.isFile) return emptyMap()
        return runCatching {
            Json.parseToJsonElement(file.readText()).let { it as JsonObject }
                .mapNotNull { (key, value) -> value.jsonPrimitive.contentOrNull?.let { key to it } }
                .toMap()
        }.getOrDefault(emptyMap())
    }

    // Written to a temporary file first and moved into place, so a crash never leaves half a file.
    private fun save(values: Map<String, String>) {
        file.absoluteFile.parentFile?.mkdirs()
        val temp = File(file.absoluteFile.parentFile, "${file.name}.tmp")
        temp.writeText(JsonObject(values.mapValues { JsonPrimitive(it.value) }).toString())
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        const val FILE_NAME = "preferences.json"
    }
}
