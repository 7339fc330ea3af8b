/*
 * Holds one mutable expanded flag for the sidebar, starting false.
 */
package com.velnoro.app.ui.shell.sidebar

class SidebarExpansionState {
    var isExpanded: Boolean = false
}
