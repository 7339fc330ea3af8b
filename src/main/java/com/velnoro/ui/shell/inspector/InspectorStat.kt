/*
 * Pairs one display label with its value, both as strings.
 */
package com.velnoro.ui.shell.inspector

data class InspectorStat(
    val label: String,
    val value: String,
)
