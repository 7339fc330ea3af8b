/*
 * Groups pick rows under a keyed title with an optional subtitle.
 */
package com.velnoro.app.ui.shell.dialogs

data class CombineListPickSection(
    val key: String,
    val title: String,
    val subtitle: String? = null,
    val rows: List<CombineListPickRow>
)
