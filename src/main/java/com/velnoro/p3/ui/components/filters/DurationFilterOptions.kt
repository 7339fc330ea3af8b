/*
 * Lists the fixed duration buckets a filter can pick and maps a stored id back to its display
 * label.
 */
package com.velnoro.p3.ui.components.filters

internal object DurationFilterOptions {
    data class Option(
        val id: String,
        val label: String
    )

    val options: List<Option> = listOf(
        Option("short", "Short (≤ 2 min)"),
        Option("medium", "Medium (2 - 6 min)"),
        Option("long", "Long (≥ 6 min)")
    )

    fun findLabel(value: String): String? {
        /**
         * Lowercasing lets "SHORT" match "short"; an unknown id returns null.
         */
        val normalized = value.lowercase()
        return options.firstOrNull { it.id == normalized }?.label
    }
}
