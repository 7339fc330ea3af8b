package com.velnoro.app.ui.shell.sidebar

/** The sidebar mode whose scope filters a secondary scope bar shows. */
enum class SidebarSecondaryScopeMode {
    Lists,
    Files,
}
