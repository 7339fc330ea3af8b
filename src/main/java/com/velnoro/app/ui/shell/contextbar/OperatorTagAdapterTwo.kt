/*
 * Binds one CompactFilterTags receiver into a (FilterOperator) -> String and forwards each
 * operator to its operator method.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.ui.components.filters.FilterOperator

private class OperatorTagAdapterTwo(
    private val receiver: CompactFilterTags
) : (FilterOperator) -> String {
    override fun invoke(operator: FilterOperator): String = receiver.operator(operator)
}
