package com.velnoro.app.ui.shell.sidebar

/**
 * How a list row stands to combined lists: on its own, one member of a combination, or the
 * combined group itself.
 */
enum class SidebarListCombinationScope {
    Standalone,
    CombinedItem,
    CombinedGroup,
}
