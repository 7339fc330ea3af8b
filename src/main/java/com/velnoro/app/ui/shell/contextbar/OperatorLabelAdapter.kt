/*
 * Exposes operatorLabel as a reusable (FilterOperator) -> String function object, forwarding each
 * call unchanged.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.ui.components.filters.FilterOperator

private object OperatorLabelAdapter : (FilterOperator) -> String {
    override fun invoke(operator: FilterOperator): String = operatorLabel(operator)
}
