package com.velnoro.p3.ui.components.filters

/** The values a list filter offers to pick from. */
object FilterChoices {
    /** One value: the [id] a filter row stores, shown as [label]. */
    data class Choice(val id: String, val label: String)
}
