package com.velnoro.app.ui.shell.sidebar

/** A change to a list that waits to be synced to its source, as the list inspector shows it. */
enum class ShellListInspectorPendingState {
    None,
    Creation,
    Deletion,
}
