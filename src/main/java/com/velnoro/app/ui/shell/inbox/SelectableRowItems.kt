/*
 * Renders one table row for each index in a lazy list, marking a row selected when its id is in
 * the given set and using the current shared column layout.
 */
package com.velnoro.app.ui.shell.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SelectableRowItems(
    private val items: List<InboxRowModel>,
    private val selected: Set<String>,
    private val actions: InboxActions,
    private val dialogs: DialogController,
    private val columns: MutableState<List<InboxColumn>>,
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        val item = items[index]
        InboxTableRow(
            row = item,
            columns = columns.value,
            selected = item.id in selected,
            actions = actions,
            dialogs = dialogs,
        )
    }
}
