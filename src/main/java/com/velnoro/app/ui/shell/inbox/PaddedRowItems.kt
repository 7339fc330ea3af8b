/*
 * Renders one inbox list row for each index in a lazy list, giving every row the same horizontal
 * padding and passing the shared actions and dialog controller to each.
 */
package com.velnoro.app.ui.shell.inbox

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

class PaddedRowItems(
    private val items: List<InboxRowModel>,
    private val actions: InboxActions,
    private val dialogs: DialogController,
    private val horizontalPadding: Dp,
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        InboxListRow(
            row = item,
            actions = actions,
            dialogs = dialogs,
            modifier = Modifier.padding(horizontal = horizontalPadding),
        )
    }
}
