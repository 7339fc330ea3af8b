/*
 * Closed set of slot kinds a library row can hold; Probe wraps another slot, so slots can nest.
 */
package com.velnoro.app.ui.shell.library

internal sealed interface LibrarySlot {
    data class Chip(val index: Int) : LibrarySlot
    data class Overflow(val count: Int) : LibrarySlot
    data object Plus : LibrarySlot
    data class Probe(val of: LibrarySlot) : LibrarySlot
}
