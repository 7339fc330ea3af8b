package com.velnoro.ui.shell.inspector

/**
 * The collections a source's inspector lists in sections of their own: its playlists, its tags,
 * and for a files source its locations. [pluralLabel] names them in the section's empty text.
 */
enum class InspectorSourceCollectionKind(val pluralLabel: String) {
    Playlists("Playlists"),
    Tags("Tags"),
    Locations("Locations"),
}
