package com.velnoro.p3.ui.keyboard

/**
 * Where a key press is handled: the library table, the sidebar, or anywhere (global bindings apply
 * in every scope).
 */
enum class KeyScope {
    Global,
    LibraryTable,
    Sidebar,
}
