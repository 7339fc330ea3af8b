/*
 * Packages the state holders and callbacks that selectOperator needs into one (FilterOperator) ->
 * Unit, so a picker supplies only the chosen operator. The four MutableState fields are shared
 * with the caller, so any writes selectOperator makes through them are seen by the caller.
 * currentOperator and text are fixed at construction.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.MutableState
import com.velnoro.p3.ui.components.filters.FilterOperator

private class SelectOperatorAdapter(
    private val operatorState: MutableState<FilterOperator>,
    private val draftState: MutableState<CompactDateDrafts>,
    private val fromTouchedState: MutableState<Boolean>,
    private val toTouchedState: MutableState<Boolean>,
    private val currentOperator: FilterOperator,
    private val onOperatorChange: (FilterOperator) -> Unit,
    private val text: String,
    private val onValueChange: (FilterOperator, String) -> Unit
) : (FilterOperator) -> Unit {
    /**
     * The picked operator becomes nextOperator, while currentOperator is the value captured when
     * this adapter was built, so an adapter built before an operator change still passes the older
     * value.
     */
    override fun invoke(operator: FilterOperator) {
        selectOperator(
            operatorState = operatorState,
            draftState = draftState,
            fromTouchedState = fromTouchedState,
            toTouchedState = toTouchedState,
            currentOperator = currentOperator,
            onOperatorChange = onOperatorChange,
            text = text,
            onValueChange = onValueChange,
            nextOperator = operator
        )
    }
}
