package com.velnoro.p3.domain.sync.collection

import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.sync.RoamingPreferenceCatalog
import java.security.MessageDigest
import java.sql.ResultSet
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * The library as the cloud library keeps it: one JSON document with every row of the library's
 * tables, column by column, and the settings that roam ([RoamingPreferenceCatalog]).
 */
internal object LibraryDocument {
    /** In the order their rows can be written, each after the tables it points at. */
    private val TABLES = listOf(
        LibrarySchema.SOURCE_INSTANCES, LibrarySchema.LINK_GROUPS, LibrarySchema.TRACKS, LibrarySchema.SOURCE_TRACKS,
        LibrarySchema.TAGS, LibrarySchema.TAG_ENTRIES, LibrarySchema.LIBRARY_FOLDERS, LibrarySchema.CAPTURE_PROVENANCE,
        LibrarySchema.SAVED_FILTERS,
    )

    fun read(database: LibraryDatabase, settings: PreferenceFile): JsonObject {
        val tables = database.transaction {
            TABLES.associateWith { table -> JsonArray(database.query("SELECT * FROM $table ORDER BY rowid", map = ::row)) }
        }
        val roaming = RoamingPreferenceCatalog.all.mapNotNull { pref -> settings[pref.id]?.let { pref.id to JsonPrimitive(it) } }.toMap()
        return JsonObject(mapOf(TABLES_KEY to JsonObject(tables), PREFERENCES_KEY to JsonObject(roaming)))
    }

    /** Replaces the library's rows with the document's, in one transaction, and takes its roaming settings. */
    fun write(database: LibraryDatabase, settings: PreferenceFile, document: JsonObject) {
        val tables = document[TABLES_KEY]?.jsonObject ?: JsonObject(emptyMap())
        database.transaction {
            // Rows may point at rows written after them (a track merged into a later one).
            database.executeScript("PRAGMA defer_foreign_keys = ON")
            TABLES.asReversed().forEach { database.execute("DELETE FROM $it") }
            for (table in TABLES) {
                // Only the table's own columns are written, whatever the document names.
                val columns = database.query("PRAGMA table_info($table)") { it.getString("name") }.toSet()
                tables[table]?.jsonArray.orEmpty().forEach { element ->
                    val row = element.jsonObject.filterKeys { it in columns }
                    if (row.isEmpty()) return@forEach
                    database.execute(
                        "INSERT INTO $table (${row.keys.joinToString()}) VALUES (${row.keys.joinToString { "?" }})",
                        *row.values.map(::value).toTypedArray(),
                    )
                }
            }
        }
        database.invalidate(*TABLES.toTypedArray())
        val known = RoamingPreferenceCatalog.all.mapTo(HashSet()) { it.id }
        document[PREFERENCES_KEY]?.jsonObject?.forEach { (key, value) ->
            if (key in known) settings[key] = (value as? JsonPrimitive)?.content
        }
    }

    /** Whether the document holds no source and no track. */
    fun isEmpty(document: JsonObject): Boolean =
        rows(document, LibrarySchema.SOURCE_INSTANCES).isEmpty() && rows(document, LibrarySchema.TRACKS).isEmpty()

    fun rows(document: JsonObject, table: String): List<JsonObject> =
        document[TABLES_KEY]?.jsonObject?.get(table)?.jsonArray.orEmpty().map { it.jsonObject }

    /** A digest of the document, to tell whether the library changed since it was last saved. */
    fun digest(document: JsonObject): String =
        MessageDigest.getInstance("SHA-256").digest(document.toString().toByteArray()).joinToString("") { "%02x".format(it) }

    private fun row(result: ResultSet): JsonObject {
        val meta = result.metaData
        return JsonObject(
            (1..meta.columnCount).associate { index ->
                meta.getColumnName(index) to when (val value = result.getObject(index)) {
                    null -> JsonNull
                    is Number -> JsonPrimitive(value)
                    else -> JsonPrimitive(value.toString())
                }
            },
        )
    }

    private fun value(element: kotlinx.serialization.json.JsonElement): Any? {
        val primitive = element as? JsonPrimitive ?: return null
        if (primitive is JsonNull) return null
        if (primitive.isString) return primitive.content
        return primitive.longOrNull ?: primitive.doubleOrNull ?: primitive.booleanOrNull
    }

    private const val TABLES_KEY = "tables"
    private const val PREFERENCES_KEY = "preferences"
}
