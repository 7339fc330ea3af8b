package com.velnoro.p3.ui.shell.compact.contextmenu

/**
 * Tags are namespaced so menu rows can be found by name in tests.
 */
internal object MenuTags {
    /** testTag for the menu row named [name]. */
    fun menuItemTag(name: String): String = "compact-context-menu:item:$name"
}
