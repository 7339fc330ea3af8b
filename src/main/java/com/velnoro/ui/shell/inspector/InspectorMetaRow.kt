/*
 * Pairs a text label with an inspector item for one row.
 */
package com.velnoro.ui.shell.inspector

data class InspectorMetaRow(
    val label: String,
    val value: InspectorItem,
)
