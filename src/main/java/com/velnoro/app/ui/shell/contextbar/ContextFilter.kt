package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.domain.core.Tag

/**
 * A filter value. `Selection` carries the structured [tags] plus
 * [ids] and [labels]. `Value` carries a raw string value.
 */
sealed interface ContextFilter {
    /**
     * The three lists are independent and no length match between them is enforced here.
     */
    data class Selection(
        val tags: List<Tag>,
        val ids: List<String>,
        val labels: List<String>,
    ) : ContextFilter

    data class Value(val rawValue: String) : ContextFilter
}
