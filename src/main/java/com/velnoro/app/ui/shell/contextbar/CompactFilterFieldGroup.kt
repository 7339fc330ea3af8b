/*
 * Gathers a list of filter columns under one title so they can be shown together as a group.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.ui.components.filters.FilterColumn

data class CompactFilterFieldGroup(
    val title: String,
    val columns: List<FilterColumn>,
)
