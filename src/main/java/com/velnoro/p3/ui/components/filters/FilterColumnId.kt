package com.velnoro.p3.ui.components.filters

/**
 * The fields a filter row can test: the tracks' columns (the catalog's), a few track flags, and
 * the tag table's columns (TagColumns). [fieldName] names the track field in the filter tree.
 */
enum class FilterColumnId(val fieldName: String) {
    Title("title"),
    Artist("artist"),
    Album("album"),
    Source("source"),
    Tags("tags"),
    Playlists("playlists"),
    Bpm("bpm"),
    Key("key"),
    StarRating("rating"),
    ReleaseDate("releaseDate"),
    AddedOn("dateAdded"),
    SavedFilter("savedFilter"),
    Genres("genre"),
    Duration("duration"),
    AvgDuration("duration"),
    Label("label"),
    Comments("comments"),
    Color("color"),
    Type("type"),
    HasDuplicates("hasDuplicates"),
    HasLocalFile("hasLocalFile"),
    HasMissingFields("hasMissingFields"),
    HasUnavailableTracks("hasUnavailableTracks"),
    PendingState("pendingState"),
    LinkedTags("linkedTags"),
    ShowHiddenTracks("tracks"),
    TagName("name"),
    TagSource("source"),
    TagType("type"),
    TagColor("color"),
    TagTrackCount("trackCount"),
    TagCreated("createdAt"),
    TagLastUsed("lastUsedAt"),
    ;

    /** A column of the tracks' filter catalog, which the user picks filters from. */
    val isUserFacing: Boolean get() = FilterColumnCatalog.findColumn(this) != null

    /** The column's key in saved filters: its name with a lower-case first letter ("releaseDate"). */
    fun storageKey(): String = name.replaceFirstChar { it.lowercase() }

    companion object {
        /** The column saved under [key], ignoring case; null for a key no column has. */
        fun fromStorageKey(key: String): FilterColumnId? = entries.firstOrNull { it.name.equals(key, ignoreCase = true) }
    }
}
