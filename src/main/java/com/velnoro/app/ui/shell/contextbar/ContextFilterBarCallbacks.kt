/*
 * Bundles every action of a context filter bar into a single value object that a UI can pass down
 * and invoke. It groups field-picker toggling, exposing and hiding columns, per-column filter
 * edits, and an advanced filter built from pending rows and named groups, plus reset and save. The
 * adding callbacks return a String to their caller, and the matching update and remove callbacks
 * take String keys.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.ui.components.filters.AdvancedGroupOperator
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterConjunction
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.components.filters.FilterRowUi

/**
 * Equality and hashCode cover all the function properties, and Kotlin lambdas compare by identity,
 * so two instances built from fresh lambdas are never equal.
 */
data class ContextFilterBarCallbacks(
    val onFieldPickerToggle: () -> Unit,
    val onFieldPickerDismiss: () -> Unit,
    val onExposeColumn: (FilterColumnId) -> Unit,
    val onUnexposeColumn: (FilterColumnId) -> Unit,
    val onRemoveFilter: (String) -> Unit,
    val onSetColumnExcluded: (FilterColumnId, Boolean) -> Unit,
    val onSetFilterOperator: (FilterColumnId, FilterOperator?, String?) -> Unit,
    val onSetTextFilterValue: (FilterColumnId, FilterOperator?, String, String) -> Unit,
    val onSetMultiSelectFilter: (
        FilterColumnId, FilterOperator, List<Tag>, List<String>, List<String>, String, FilterNode
    ) -> Unit,
    val onExposeAdvancedFilter: () -> Unit,
    val onOpenAdvancedFilter: () -> Unit,
    val onCloseAdvancedFilter: () -> Unit,
    val onUnexposeAdvancedFilter: () -> Unit,
    val onSetAdvancedFilterExcluded: (Boolean) -> Unit,
    val onAddAdvancedPendingRow: (FilterColumnId, FilterConjunction) -> String,
    val onUpdateAdvancedPendingRow: (FilterRowUi, FilterNode) -> Unit,
    val onRemoveAdvancedPendingRow: (String) -> Unit,
    val onSetAdvancedGroupOperator: (AdvancedGroupOperator) -> Unit,
    val onSetAdvancedGroupFilterGroupOperator: (String, AdvancedGroupOperator) -> Unit,
    val onAddAdvancedFilterGroup: () -> String,
    val onRemoveAdvancedFilterGroup: (String) -> Unit,
    val onAddAdvancedGroupPendingRow: (
        String, FilterColumnId, FilterConjunction
    ) -> String,
    val onUpdateAdvancedGroupPendingRow: (String, FilterRowUi, FilterNode) -> Unit,
    val onRemoveAdvancedGroupPendingRow: (String, String) -> Unit,
    val onResetFilter: () -> Unit,
    val onSaveFilter: () -> Unit,
    val onSaveFilterAsNew: () -> Unit,
    val onSetAdvancedBetweenGroupsOperator: (AdvancedGroupOperator) -> Unit,
    val onSetAdvancedRootRowsOperator: (AdvancedGroupOperator) -> Unit,
    val onCompactPickerOnlyAbandoned: () -> Unit
) {
    // One counter shared by all instances rather than held per object; it starts at 0 and this
    // class body never changes it.
    companion object {
        /**
         * Compiles to a plain static field on the outer class for Java callers, without getter or
         * setter.
         */
        @JvmField
        var instanceCount: Int = 0
    }
}
