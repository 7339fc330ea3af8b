package com.velnoro.app.ui.screens.tracks

/**
 * What the library's context bar shows, as it tells its layouts apart: the whole library, a
 * source's folder, a shared playlist, or any other list or source.
 */
sealed interface LibraryScope {
    data object All : LibraryScope

    /** A folder of a source, as the sidebar row [key] ("source-child:folder:...") names it. */
    data class Folder(val key: String) : LibraryScope

    /** A list shared through the program's server, under its name. */
    data class SharedPlaylist(val name: String) : LibraryScope

    /** Any other scope of the tracks table. */
    data class Other(val scope: TrackScope) : LibraryScope

    companion object {
        /** [scope] as the context bar tells it apart; [sharedNames] are the names of the shared lists. */
        fun of(scope: TrackScope, sharedNames: Set<String> = emptySet()): LibraryScope = when {
            scope == TrackScope.AllSources -> All
            scope is TrackScope.SourceScope && scope.childKey?.startsWith("source-child:folder:") == true -> Folder(scope.childKey)
            scope is TrackScope.PlaylistScope && scope.tag.name in sharedNames -> SharedPlaylist(scope.tag.name)
            else -> Other(scope)
        }
    }
}
