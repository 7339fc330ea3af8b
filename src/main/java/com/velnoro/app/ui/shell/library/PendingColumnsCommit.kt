package com.velnoro.app.ui.shell.library

import com.velnoro.p3.ui.table.TableColumn

/**
 * Columns waiting to be committed, together with the columns they replace.
 */
internal data class PendingColumnsCommit(
    val columns: List<TableColumn>,
    val previousColumns: List<TableColumn>,
)
