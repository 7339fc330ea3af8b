/*
 * Builds test tag strings for the compact filter UI, each a fixed prefix followed by a group id,
 * condition id or enum constant name.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.ui.components.filters.AdvancedGroupOperator
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterOperator

object CompactFilterTags {
    /**
     * A null group id maps to "root", as in groupTestTag.
     */
    fun addTestTag(groupId: String?): String = "compact-advanced-filter-add-${groupId ?: "root"}"
    fun addFieldTestTag(columnId: FilterColumnId): String = "compact-add-filter-field-${columnId.name}"
    fun operator(operator: FilterOperator): String = "compact-filter-operator-${operator.name}"

    /**
     * The "bar-" segment keeps this tag distinct from conditionTestTag for the same condition id.
     */
    fun barConditionTestTag(conditionId: String): String =
        "compact-advanced-filter-bar-condition-$conditionId"

    fun groupTestTag(groupId: String?): String = "compact-advanced-filter-group-${groupId ?: "root"}"
    fun conditionTestTag(conditionId: String): String = "compact-advanced-filter-condition-$conditionId"
    fun advancedJoinTestTag(operator: AdvancedGroupOperator): String =
        "compact-advanced-filter-join-${operator.name}"
}
