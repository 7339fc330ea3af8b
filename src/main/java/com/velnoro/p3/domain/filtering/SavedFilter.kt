package com.velnoro.p3.domain.filtering

import arrow.core.Either
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/** A filter the user saved under a name; its rows are kept in [payload]. */
data class SavedFilter(
    val id: String,
    val name: String,
    val payload: SavedUiFilterPayload? = null,
    val description: String = "",
    /** One of the filters that ship with the app. */
    val isBuiltIn: Boolean = false,
    /** Being edited and not yet saved. */
    val isDraft: Boolean = false,
    val isHidden: Boolean = false,
) {
    val title: String get() = name
    val label: String get() = name

    fun label(): String = name

    fun payload(): SavedUiFilterPayload? = payload

    /** It has no row that filters anything. */
    fun isEmpty(): Boolean = payload?.isEmpty() ?: true
}

/** The rows of a filter as saved: basic rows, advanced rows and their groups, on one [surface]. */
@Serializable
data class SavedUiFilterPayload(
    val surface: FilterSurface = FilterSurface.Tracks,
    val rows: List<FilterRowPayload> = emptyList(),
    val advancedRows: List<FilterRowPayload> = emptyList(),
    /** The name of the operator that joins the advanced rows ("AllTrue", "AnyTrue", "NoneTrue"). */
    val advancedGroupOperator: String = "AllTrue",
    val advancedGroups: List<AdvancedFilterGroupPayload> = emptyList(),
    /** The icon shown for the filter. */
    val iconResource: String? = null,
) {
    val iconKey: String? get() = iconResource

    fun isEmpty(): Boolean = rows.isEmpty() && advancedRows.isEmpty() && advancedGroups.all { it.rows.isEmpty() }
}

fun SavedUiFilterPayload?.orEmpty(): SavedUiFilterPayload = this ?: SavedUiFilterPayload()

/** One saved row: its column, operator and values by name, joined to the row before by [conjunction]. */
@Serializable
data class FilterRowPayload(
    val conjunction: String? = null,
    val columnId: String,
    val operator: String,
    val values: List<String> = emptyList(),
    val selectedIds: List<String> = emptyList(),
)

@Serializable
data class AdvancedFilterGroupPayload(
    val id: String? = null,
    val operator: String,
    val rows: List<FilterRowPayload> = emptyList(),
)

/** The fields of a saved row, read as the mapper and the matchers need them. */
object FilterRowFields {
    fun columnIdOf(row: FilterRowPayload): String = row.columnId

    fun columnKeyOf(row: FilterRowPayload): String? = row.columnId.takeIf { it.isNotBlank() }

    /** The column in lower case: "source" for a Source row. */
    fun keyOf(row: FilterRowPayload): String = row.columnId.lowercase()

    fun valuesOf(row: FilterRowPayload): List<String> = row.values

    fun selectedIdsOf(row: FilterRowPayload): List<String> = row.selectedIds
}

@Serializable
enum class FilterSurface { Tracks }

enum class SaveFailure { DUPLICATE_NAME }

/** The saved filters; names are unique. */
interface FilterRepository {
    fun observeSavedFilters(): Flow<List<SavedFilter>>

    suspend fun loadFilters(): List<SavedFilter>

    suspend fun fetchSavedFilters(): List<SavedFilter> = loadFilters()

    suspend fun load(): List<SavedFilter> = loadFilters()

    /** Saves a new filter (under [id] when given); a name that another filter has gives DUPLICATE_NAME. */
    suspend fun saveFilter(name: String, description: String, payload: SavedUiFilterPayload, id: String? = null): Either<SaveFailure, SavedFilter>

    /** Saves the filter named [name], replacing its rows when it exists. */
    suspend fun upsertFilter(name: String, payload: SavedUiFilterPayload)

    suspend fun delete(name: String)
}

/** The filter that shows everything. */
object DefaultFilter {
    fun label(): String = "All tracks"
}

/** The example filters that ship with the app, and their icons. */
object BundledPresetIds {
    private val ICONS = mapOf(
        "example-high-energy" to "lightning",
        "example-works-with-am" to "musicNote",
        "example-long-and-slow" to "coffee",
        "example-files-not-in-rekordbox" to "floppyDisk",
        "example-bandcamp-not-downloaded" to "disc",
    )

    fun presetIds(): Set<String> = ICONS.keys

    /** The icon of the bundled preset [id]; other filters get the plain filter icon. */
    fun iconResource(id: String): String = ICONS[id] ?: "funnel"
}
