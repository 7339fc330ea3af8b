package com.velnoro.p3.ui.shell.sidebar

/** The dot beside a sidebar count: none, a warning, or an error. */
enum class SidebarCounterIndicator {
    None,
    Warning,
    Error,
}
