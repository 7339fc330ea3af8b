/*
 * Describes one filterable column whose type decides, through buildSpecs, which operators it
 * offers and, for each operator, which input widget and value kind the UI uses. Callers ask a
 * column for its operator list, its default operator, or the spec and input shape for a chosen
 * operator.
 */
package com.velnoro.p3.ui.components.filters

import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.p3.domain.filtering.FilterValueType

data class FilterColumn(
    val id: FilterColumnId,
    val label: String,
    val type: FilterColumnType,
    val filterable: Boolean = true,
    val placeholder: String? = null,
    val operatorSpecs: List<FilterOperatorSpec> = buildSpecs(type),
    val defaultOperatorOverride: FilterOperator? = null
) {
    val operators: List<FilterOperator>
        get() = operatorSpecs.map { it.operator }
    /**
     * The override wins when set, else the first spec's operator; with an empty spec list, first()
     * throws.
     */
    val defaultOperator: FilterOperator
        get() = defaultOperatorOverride ?: operatorSpecs.first().operator

    /**
     * An operator the column does not list falls back to the first spec instead of failing, so
     * inputShapeFor always has a shape to return.
     */
    fun specFor(operator: FilterOperator): FilterOperatorSpec =
        operatorSpecs.firstOrNull { it.operator == operator } ?: operatorSpecs.first()

    fun inputShapeFor(operator: FilterOperator): FilterInputShape =
        specFor(operator).inputShape

    companion object {
        private fun buildSpecs(type: FilterColumnType): List<FilterOperatorSpec> =
            FilterOperator.operatorsFor(type).map { operator ->
                val inputShape = when {
                    operator.takesNoValue -> FilterInputShape.OperatorOnly
                    type == FilterColumnType.Source -> FilterInputShape.MultiSelect
                    type == FilterColumnType.Enum -> FilterInputShape.SingleSelect
                    type == FilterColumnType.Tag || type == FilterColumnType.Playlist -> FilterInputShape.MultiSelect
                    type == FilterColumnType.Number -> FilterInputShape.NumericInput
                    type == FilterColumnType.Rating -> FilterInputShape.StarPicker
                    type == FilterColumnType.Date -> FilterInputShape.DateInput
                    else -> FilterInputShape.TextInput
                }
                val valueType = when {
                    operator.takesNoValue -> FilterValueType.NoValue
                    type == FilterColumnType.Source -> FilterValueType.IdentityList
                    type == FilterColumnType.Enum -> FilterValueType.ValueList
                    type == FilterColumnType.Tag || type == FilterColumnType.Playlist -> FilterValueType.IdentityList
                    type == FilterColumnType.Number -> FilterValueType.Number
                    type == FilterColumnType.Rating -> FilterValueType.Rating
                    type == FilterColumnType.Date -> FilterValueType.Date
                    else -> FilterValueType.Text
                }
                FilterOperatorSpec(operator = operator, inputShape = inputShape, valueType = valueType)
            }
    }
}
