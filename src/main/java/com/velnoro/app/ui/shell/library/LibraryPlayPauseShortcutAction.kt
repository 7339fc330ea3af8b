package com.velnoro.app.ui.shell.library

/** What the play/pause shortcut does in the library; [resolvePlayPauseAction] picks it. */
enum class LibraryPlayPauseShortcutAction {
    PlaySelected,
    ToggleCurrent,
    None,
}
