package com.velnoro.app.ui.shell.sidebar

/** How a sidebar row is drawn apart from its selection: at rest, or under the pointer. */
enum class SidebarNavItemVisualState {
    Default,
    Hover,
}
