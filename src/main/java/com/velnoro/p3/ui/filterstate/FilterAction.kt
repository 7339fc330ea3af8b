package com.velnoro.p3.ui.filterstate

import com.velnoro.p3.ui.components.filters.FilterColumnId

/** Actions on the filter UI state. */
sealed interface FilterAction {

    /** Hides a column. */
    data class Hide(val columnId: FilterColumnId) : FilterAction

    /**
     * Carries no data, so one shared object stands for every reset.
     */
    data object Reset : FilterAction
}
