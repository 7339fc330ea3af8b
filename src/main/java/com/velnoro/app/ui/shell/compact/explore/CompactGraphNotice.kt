package com.velnoro.app.ui.shell.compact.explore

/** Why the compact library's map shows no tracks, with the card's two lines. */
enum class CompactGraphNotice(val title: String, val subtitle: String) {
    NoTracks("No tracks yet", "Add music to your library to see it as a map."),
    NoListedTracks("No tracks in lists", "Tracks show on the map once they are in a playlist or tag."),
}
