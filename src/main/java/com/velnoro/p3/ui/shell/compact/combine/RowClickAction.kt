/*
 * Click handler that passes an OpenCheck action, built from the row's key and list id, to the
 * callback.
 */
package com.velnoro.p3.ui.shell.compact.combine

internal class RowClickAction(
    private val onAction: (CombineCardAction) -> Unit,
    private val row: CombineTrackRowUiModel,
    private val listId: String,
) : () -> Unit {
    override fun invoke() {
        onAction(CombineCardAction.OpenCheck(row.key, listId))
    }
}
