package com.velnoro.p3.domain.filtering

/** How a filter row takes its value. */
enum class FilterInputShape {
    OperatorOnly,
    NoValue,
    TextInput,
    NumericInput,
    NumericRange,
    NumericTolerance,
    DateInput,
    DateRange,
    RelativeDate,
    TimeInput,
    TimeRange,
    SingleSelect,
    MultiSelect,
    CheckboxList,
    DiscreteOptions,
    StarPicker,
}

/** The kind of value a filter row holds. */
enum class FilterValueType {
    NoValue,
    Text,
    Number,
    NumberRange,
    NumberTolerancePercent,
    Date,
    DateRange,
    RelativeDate,
    Duration,
    DurationRange,
    DurationRules,
    Rating,
    IdentityList,
    ValueList,
}

/** Operators by the names saved filters store them under. */
enum class CanonicalFilterOperator {
    Equals, NotEquals, Contains, DoesNotContain, Matches,
    GreaterThan, GreaterOrEqual, LessThan, LessOrEqual, Between, PlusMinus, Length,
    On, NotOn, Before, After, OnOrBefore, OnOrAfter, Within,
    IsAny, IsAll, IsNone, IsNot, IsEmpty, IsNotEmpty,
    Yes, No, ShowVisibleOnly, ShowHiddenOnly, ShowAll,
}

/** The unit of a relative date such as "in the last 3 weeks". */
enum class RelativeDateUnit { Day, Week, Month, Year }
