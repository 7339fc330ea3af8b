/*
 * Binds one row to onClick, giving a no-argument function that passes that row to the callback
 * each time it is invoked.
 */
package com.velnoro.app.ui.shell.compact.library

internal class ItemClickHandler(
    private val onClick: (CompactLibraryRowUiModel) -> Unit,
    private val row: CompactLibraryRowUiModel,
) : () -> Unit {
    fun selectAndDispatch() {
        onClick(row)
    }

    override fun invoke() {
        selectAndDispatch()
    }
}
