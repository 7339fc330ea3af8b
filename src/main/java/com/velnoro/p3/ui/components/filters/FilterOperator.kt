package com.velnoro.p3.ui.components.filters

/** The comparisons a filter row makes, with the label the menus show. */
enum class FilterOperator(val label: String, val takesNoValue: Boolean = false) {
    Contains("Contains"),
    NotContains("Does not contain"),
    Equals("Is"),
    NotEquals("Is not"),
    GreaterThan("Greater than"),
    GreaterOrEqual("At least"),
    LessThan("Less than"),
    LessOrEqual("At most"),
    Between("Between"),
    PlusMinus("Around"),
    Matches("Mixes with"),
    Length("Length"),
    IsAny("Any of"),
    IsAll("All of"),
    IncludeAll("Includes all"),
    IsNot("Is not"),
    IsNone("None of"),
    On("On"),
    NotOn("Not on"),
    Before("Before"),
    OnOrBefore("On or before"),
    After("After"),
    OnOrAfter("On or after"),
    Within("In the last"),
    IsNull("Is empty", takesNoValue = true),
    IsNotNull("Is not empty", takesNoValue = true),
    Yes("Yes", takesNoValue = true),
    No("No", takesNoValue = true),
    ShowVisibleOnly("Visible only", takesNoValue = true),
    ShowHiddenOnly("Hidden only", takesNoValue = true),
    ShowAll("All", takesNoValue = true),
    ;

    fun defaultLabel(): String = label

    companion object {
        /** The operators a column of [type] offers when the catalog names none. */
        fun operatorsFor(type: FilterColumnType): List<FilterOperator> = when (type) {
            FilterColumnType.Text -> listOf(Contains, NotContains, IsNull, IsNotNull)
            FilterColumnType.Number, FilterColumnType.Rating ->
                listOf(Equals, NotEquals, GreaterThan, GreaterOrEqual, LessThan, LessOrEqual, IsNull, IsNotNull)
            FilterColumnType.Date -> listOf(On, NotOn, Before, OnOrBefore, After, OnOrAfter, IsNull, IsNotNull)
            FilterColumnType.Enum -> listOf(IsAny, IsNot)
            FilterColumnType.Source, FilterColumnType.Tag, FilterColumnType.Playlist -> listOf(IsAny, IsAll, IsNot)
            FilterColumnType.Boolean -> listOf(Yes, No)
        }
    }
}
