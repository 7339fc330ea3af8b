package com.velnoro.app.ui.shell.sidebar

/** Holds the sidebar's current selection. */
object SidebarSelection {
    /**
     * Global mutable state with no observation, so Compose won't recompose when it changes.
     */
    var selectedItemId: String? = null
    var selectedItemLabel: String? = null
}
