/*
 * Binds one row to a destination callback, giving a no-argument function that sends that row's
 * destination to onDestination when invoked.
 */
package com.velnoro.app.ui.shell.compact.library

import com.velnoro.player.ui.shell.compact.CompactDestination

internal class ItemOpenHandler(
    private val onDestination: (CompactDestination) -> Unit,
    private val row: CompactLibraryRowUiModel,
) : () -> Unit {
    fun openItem() {
        onDestination(row.destination)
    }

    override fun invoke() {
        openItem()
    }
}
