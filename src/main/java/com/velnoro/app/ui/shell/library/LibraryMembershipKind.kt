package com.velnoro.app.ui.shell.library

/** Which of a track's lists the membership sheet offers: its playlists, its tags, or both. */
enum class LibraryMembershipKind {
    Playlists,
    Tags,
    All,
}
