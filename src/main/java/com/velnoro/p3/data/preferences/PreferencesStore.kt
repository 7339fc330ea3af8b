package com.velnoro.p3.data.preferences

import kotlinx.serialization.json.Json

/**
 * Values kept as JSON in the settings file under their key, such as the column layout of each
 * table. A value that is missing or no longer reads as its type is null.
 */
class PreferencesStore(@PublishedApi internal val file: PreferenceFile) {
    @PublishedApi
    internal val json = Json { ignoreUnknownKeys = true }

    inline fun <reified T> get(key: String): T? =
        file[key]?.let { runCatching { json.decodeFromString<T>(it) }.getOrNull() }

    fun read(key: String): ColumnLayout? = get(key)

    fun write(key: String, layout: ColumnLayout) {
        file[key] = json.encodeToString(layout)
    }

    fun getLayout(key: String): ColumnLayout? = get(key)

    fun loadColumnLayout(key: String): ColumnLayout? = get(key)
}
