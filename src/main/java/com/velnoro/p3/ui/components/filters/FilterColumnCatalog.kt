/*
 * Defines the fixed set of library filter columns and, for each one, the operators it offers and
 * the input shape and value type each operator needs. Twenty private rule lists each pair
 * operators with an input shape and a value type. The columns list then binds each of those lists
 * to one column id, along with a label, a column type, an optional placeholder and a default
 * operator. Callers go through the registry interface: enabledColumns gives the columns that
 * report themselves filterable, in declaration order, and findColumn looks one up by id across all
 * columns. Everything is built once, when the object is first accessed, and no code here changes
 * it afterward.
 */
package com.velnoro.p3.ui.components.filters

import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.p3.domain.filtering.FilterValueType

/**
 * As an object, this has one shared instance for every caller. Its properties initialize top to
 * bottom on first access, which is why every rule list sits above columns: the columns initializer
 * reads them. Each rule list is handed to exactly one column, so editing a list changes only that
 * column's operators, even where two lists hold the same specs.
 */
object FilterColumnCatalog : FilterColumnRegistry {

    /**
     * Used only by the Title column, with four specs in all: text matching in both directions plus
     * IsNull and IsNotNull, which take no value (OperatorOnly with NoValue). Unlike artistRules
     * and albumRules it offers no list selection, so Title is filtered only by typed text or by
     * the two null checks.
     */
    private val containsRules = listOf(
        FilterOperatorSpec(
            operator = FilterOperator.Contains,
            inputShape = FilterInputShape.TextInput,
            valueType = FilterValueType.Text,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.NotContains,
            inputShape = FilterInputShape.TextInput,
            valueType = FilterValueType.Text,
        ),
        FilterOperatorSpec(
			operator = FilterOperator.IsNull,
            inputShape = FilterInputShape.OperatorOnly,
            valueType = FilterValueType.NoValue,
        ),
        FilterOperatorSpec(
			operator = FilterOperator.IsNotNull,
            inputShape = FilterInputShape.OperatorOnly,
            valueType = FilterValueType.NoValue,
        ),
    )

    /**
     * Holds the same six specs as albumRules, but as a separate list, so changes here do not reach
     * Album. The two list operators take an IdentityList chosen through MultiSelect. There is no
     * IsAll here, unlike tagRules and playlistRules.
     */
    private val artistRules = listOf(
        FilterOperatorSpec(
            operator = FilterOperator.Contains,
            inputShape = FilterInputShape.TextInput,
            valueType = FilterValueType.Text,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.NotContains,
            inputShape = FilterInputShape.TextInput,
            valueType = FilterValueType.Text,
        ),
		FilterOperatorSpec(
			operator = FilterOperator.IsAny,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.IdentityList,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNot,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.IdentityList,
		),
        FilterOperatorSpec(
			operator = FilterOperator.IsNull,
            inputShape = FilterInputShape.OperatorOnly,
            valueType = FilterValueType.NoValue,
        ),
        FilterOperatorSpec(
			operator = FilterOperator.IsNotNull,
            inputShape = FilterInputShape.OperatorOnly,
            valueType = FilterValueType.NoValue,
        ),
    )

	/**
	 * Matches artistRules spec for spec: two text operators, then IsAny and IsNot over an
	 * IdentityList, then the null checks. The Album column's default override, Contains, is its
	 * first entry.
	 */
	private val albumRules = listOf(
		FilterOperatorSpec(
			operator = FilterOperator.Contains,
			inputShape = FilterInputShape.TextInput,
			valueType = FilterValueType.Text,
		),
		FilterOperatorSpec(
			operator = FilterOperator.NotContains,
			inputShape = FilterInputShape.TextInput,
			valueType = FilterValueType.Text,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsAny,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.IdentityList,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNot,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.IdentityList,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNotNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
	)

	/**
	 * Only list operators, all MultiSelect over an IdentityList: IsAny, IsAll and IsNot. None of
	 * its operators is OperatorOnly, so every Source filter carries an IdentityList value, and
	 * there is no text entry and no null check.
	 */
	private val sourceRules = listOf(
		FilterOperatorSpec(
			operator = FilterOperator.IsAny,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.IdentityList,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsAll,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.IdentityList,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNot,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.IdentityList,
		),
	)

	/**
	 * Like sourceRules, except that the third operator is IsNone rather than IsNot; this is the
	 * only list here that uses IsNone. All three operators take an IdentityList through
	 * MultiSelect, even though the Saved filter column declares the Text column type.
	 */
	private val savedFilterRules = listOf(
		FilterOperatorSpec(
			operator = FilterOperator.IsAny,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.IdentityList,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsAll,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.IdentityList,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNone,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.IdentityList,
		),
	)

    /**
     * Seven specs, identical to playlistRules: text matching, the three identity-list operators
     * IsAny, IsAll and IsNot, and the null checks. A Tags filter's value is therefore either typed
     * text or an IdentityList, depending on the operator. The Tags column's
     * defaultOperatorOverride is IsAny, a MultiSelect entry.
     */
    private val tagRules = listOf(
        FilterOperatorSpec(
            operator = FilterOperator.Contains,
            inputShape = FilterInputShape.TextInput,
            valueType = FilterValueType.Text,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.NotContains,
            inputShape = FilterInputShape.TextInput,
            valueType = FilterValueType.Text,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.IsAny,
            inputShape = FilterInputShape.MultiSelect,
            valueType = FilterValueType.IdentityList,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.IsAll,
            inputShape = FilterInputShape.MultiSelect,
            valueType = FilterValueType.IdentityList,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.IsNot,
            inputShape = FilterInputShape.MultiSelect,
            valueType = FilterValueType.IdentityList,
        ),
		FilterOperatorSpec(
			operator = FilterOperator.IsNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNotNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
    )

    /**
     * Holds the same seven specs as tagRules, in the same order, but as a separate list, so
     * editing one leaves the other unchanged. IsAll is the one operator it has beyond artistRules.
     */
    private val playlistRules = listOf(
        FilterOperatorSpec(
            operator = FilterOperator.Contains,
            inputShape = FilterInputShape.TextInput,
            valueType = FilterValueType.Text,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.NotContains,
            inputShape = FilterInputShape.TextInput,
            valueType = FilterValueType.Text,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.IsAny,
            inputShape = FilterInputShape.MultiSelect,
            valueType = FilterValueType.IdentityList,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.IsAll,
            inputShape = FilterInputShape.MultiSelect,
            valueType = FilterValueType.IdentityList,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.IsNot,
            inputShape = FilterInputShape.MultiSelect,
            valueType = FilterValueType.IdentityList,
        ),
		FilterOperatorSpec(
			operator = FilterOperator.IsNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNotNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
    )

    /**
     * Ten specs. The six comparisons, Equals through LessOrEqual, each take a single Number from
     * NumericInput. Between and PlusMinus need their own shapes: NumericRange with NumberRange,
     * and NumericTolerance with NumberTolerancePercent. So the kind of value a BPM filter stores
     * changes with the operator. The null checks close the list, and the BPM column's default
     * override is Between, the seventh entry.
     */
    private val bpmRules = listOf(
        FilterOperatorSpec(
            operator = FilterOperator.Equals,
            inputShape = FilterInputShape.NumericInput,
            valueType = FilterValueType.Number,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.NotEquals,
            inputShape = FilterInputShape.NumericInput,
            valueType = FilterValueType.Number,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.GreaterThan,
            inputShape = FilterInputShape.NumericInput,
            valueType = FilterValueType.Number,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.GreaterOrEqual,
            inputShape = FilterInputShape.NumericInput,
            valueType = FilterValueType.Number,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.LessThan,
            inputShape = FilterInputShape.NumericInput,
            valueType = FilterValueType.Number,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.LessOrEqual,
            inputShape = FilterInputShape.NumericInput,
            valueType = FilterValueType.Number,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.Between,
            inputShape = FilterInputShape.NumericRange,
            valueType = FilterValueType.NumberRange,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.PlusMinus,
            inputShape = FilterInputShape.NumericTolerance,
            valueType = FilterValueType.NumberTolerancePercent,
        ),
		FilterOperatorSpec(
			operator = FilterOperator.IsNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNotNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
    )

    /**
     * All three value operators share the ValueList value type but differ in input: Matches uses
     * SingleSelect, while IsAny and IsNot use MultiSelect. Matches appears in no other list and is
     * the Key column's default override. As in the genre, comment, label and color lists,
     * ValueList is used here rather than IdentityList.
     */
    private val keyRules = listOf(
        FilterOperatorSpec(
            operator = FilterOperator.Matches,
            inputShape = FilterInputShape.SingleSelect,
            valueType = FilterValueType.ValueList,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.IsAny,
            inputShape = FilterInputShape.MultiSelect,
            valueType = FilterValueType.ValueList,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.IsNot,
            inputShape = FilterInputShape.MultiSelect,
            valueType = FilterValueType.ValueList,
        ),
		FilterOperatorSpec(
			operator = FilterOperator.IsNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNotNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
    )

    /**
     * Eight specs and no null checks. The first, Length, is the only CheckboxList entry in the
     * catalog; it carries DurationRules and is the Duration column's default override. The six
     * comparisons each take one Duration from TimeInput, and Between takes a DurationRange from
     * TimeRange. Length appears in no other list.
     */
    private val durationRules = listOf(
        FilterOperatorSpec(
            operator = FilterOperator.Length,
            inputShape = FilterInputShape.CheckboxList,
            valueType = FilterValueType.DurationRules,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.Equals,
            inputShape = FilterInputShape.TimeInput,
            valueType = FilterValueType.Duration,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.NotEquals,
            inputShape = FilterInputShape.TimeInput,
            valueType = FilterValueType.Duration,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.GreaterThan,
            inputShape = FilterInputShape.TimeInput,
            valueType = FilterValueType.Duration,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.GreaterOrEqual,
            inputShape = FilterInputShape.TimeInput,
            valueType = FilterValueType.Duration,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.LessThan,
            inputShape = FilterInputShape.TimeInput,
            valueType = FilterValueType.Duration,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.LessOrEqual,
            inputShape = FilterInputShape.TimeInput,
            valueType = FilterValueType.Duration,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.Between,
            inputShape = FilterInputShape.TimeRange,
            valueType = FilterValueType.DurationRange,
        ),
    )

    /**
     * Ten specs: six single-date comparisons on a Date from DateInput, Between on a DateRange,
     * Within on a RelativeDate, then the null checks. The first eight entries match addedOnRules
     * exactly, so of the two date columns only Release Date can be tested with IsNull or
     * IsNotNull. Within, the column's default override, is the only entry using the RelativeDate
     * shape and value type.
     */
    private val releaseDateRules = listOf(
        FilterOperatorSpec(
            operator = FilterOperator.On,
            inputShape = FilterInputShape.DateInput,
            valueType = FilterValueType.Date,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.NotOn,
            inputShape = FilterInputShape.DateInput,
            valueType = FilterValueType.Date,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.Before,
            inputShape = FilterInputShape.DateInput,
            valueType = FilterValueType.Date,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.OnOrBefore,
            inputShape = FilterInputShape.DateInput,
            valueType = FilterValueType.Date,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.After,
            inputShape = FilterInputShape.DateInput,
            valueType = FilterValueType.Date,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.OnOrAfter,
            inputShape = FilterInputShape.DateInput,
            valueType = FilterValueType.Date,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.Between,
            inputShape = FilterInputShape.DateRange,
            valueType = FilterValueType.DateRange,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.Within,
            inputShape = FilterInputShape.RelativeDate,
            valueType = FilterValueType.RelativeDate,
        ),
		FilterOperatorSpec(
			operator = FilterOperator.IsNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNotNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
    )

    /**
     * Same as the first eight entries of releaseDateRules, ending at Within, with no IsNull or
     * IsNotNull. Its column also defaults to Within.
     */
    private val addedOnRules = listOf(
        FilterOperatorSpec(
            operator = FilterOperator.On,
            inputShape = FilterInputShape.DateInput,
            valueType = FilterValueType.Date,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.NotOn,
            inputShape = FilterInputShape.DateInput,
            valueType = FilterValueType.Date,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.Before,
            inputShape = FilterInputShape.DateInput,
            valueType = FilterValueType.Date,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.OnOrBefore,
            inputShape = FilterInputShape.DateInput,
            valueType = FilterValueType.Date,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.After,
            inputShape = FilterInputShape.DateInput,
            valueType = FilterValueType.Date,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.OnOrAfter,
            inputShape = FilterInputShape.DateInput,
            valueType = FilterValueType.Date,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.Between,
            inputShape = FilterInputShape.DateRange,
            valueType = FilterValueType.DateRange,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.Within,
            inputShape = FilterInputShape.RelativeDate,
            valueType = FilterValueType.RelativeDate,
        ),
    )

    /**
     * Seven specs laid out like tagRules, but the three list operators carry a ValueList rather
     * than an IdentityList. Of the lists that use ValueList, this is the only one that offers
     * IsAll.
     */
    private val genreRules = listOf(
        FilterOperatorSpec(
            operator = FilterOperator.Contains,
            inputShape = FilterInputShape.TextInput,
            valueType = FilterValueType.Text,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.NotContains,
            inputShape = FilterInputShape.TextInput,
            valueType = FilterValueType.Text,
        ),
		FilterOperatorSpec(
			operator = FilterOperator.IsAny,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.ValueList,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsAll,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.ValueList,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNot,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.ValueList,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNotNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
    )

    /**
     * Identical to labelRules: text matching, IsAny and IsNot over a ValueList, and the null
     * checks, for six specs with no IsAll. The Comment column defaults to Contains while Label
     * defaults to IsAny, so the two start on different entries of the same spec set.
     */
    private val commentRules = listOf(
        FilterOperatorSpec(
            operator = FilterOperator.Contains,
            inputShape = FilterInputShape.TextInput,
            valueType = FilterValueType.Text,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.NotContains,
            inputShape = FilterInputShape.TextInput,
            valueType = FilterValueType.Text,
        ),
		FilterOperatorSpec(
			operator = FilterOperator.IsAny,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.ValueList,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNot,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.ValueList,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNotNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
    )

    /**
     * Same six specs as commentRules, kept as its own list. Its column's default override, IsAny,
     * is the third entry.
     */
    private val labelRules = listOf(
        FilterOperatorSpec(
            operator = FilterOperator.Contains,
            inputShape = FilterInputShape.TextInput,
            valueType = FilterValueType.Text,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.NotContains,
            inputShape = FilterInputShape.TextInput,
            valueType = FilterValueType.Text,
        ),
		FilterOperatorSpec(
			operator = FilterOperator.IsAny,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.ValueList,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNot,
			inputShape = FilterInputShape.MultiSelect,
			valueType = FilterValueType.ValueList,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNotNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
    )

    /**
     * Four specs with no text operators. A Color value is therefore either a ValueList chosen by
     * MultiSelect or, for the null checks, nothing.
     */
    private val colorRules = listOf(
        FilterOperatorSpec(
            operator = FilterOperator.IsAny,
            inputShape = FilterInputShape.MultiSelect,
            valueType = FilterValueType.ValueList,
        ),
        FilterOperatorSpec(
            operator = FilterOperator.IsNot,
            inputShape = FilterInputShape.MultiSelect,
            valueType = FilterValueType.ValueList,
        ),
		FilterOperatorSpec(
			operator = FilterOperator.IsNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
		FilterOperatorSpec(
			operator = FilterOperator.IsNotNull,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
    )

	/**
	 * Yes and No take no value (OperatorOnly, NoValue), so the operator alone decides the filter.
	 * The same two specs appear in hasFilesRules and missingFieldsRules. This list serves the
	 * HasDuplicates column, shown under the label Merged.
	 */
	private val mergedRules = listOf(
		FilterOperatorSpec(
			operator = FilterOperator.Yes,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
		FilterOperatorSpec(
			operator = FilterOperator.No,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
	)

	/**
	 * The Yes/No pair for the HasLocalFile column, spec for spec equal to mergedRules.
	 */
	private val hasFilesRules = listOf(
		FilterOperatorSpec(
			operator = FilterOperator.Yes,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
		FilterOperatorSpec(
			operator = FilterOperator.No,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
	)

	/**
	 * The Yes/No pair for the HasMissingFields column. As in the other two Boolean lists, neither
	 * operator takes a value.
	 */
	private val missingFieldsRules = listOf(
		FilterOperatorSpec(
			operator = FilterOperator.Yes,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
		FilterOperatorSpec(
			operator = FilterOperator.No,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
	)

	/**
	 * Three value-free operators instead of a Yes/No pair, so ShowHiddenTracks has a third choice,
	 * ShowAll, besides the two one-sided ones. Its column defaults to ShowVisibleOnly, the first
	 * entry.
	 */
	private val visibilityRules = listOf(
		FilterOperatorSpec(
			operator = FilterOperator.ShowVisibleOnly,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
		FilterOperatorSpec(
			operator = FilterOperator.ShowHiddenOnly,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
		FilterOperatorSpec(
			operator = FilterOperator.ShowAll,
			inputShape = FilterInputShape.OperatorOnly,
			valueType = FilterValueType.NoValue,
		),
	)

    /**
     * Column order here is the order enabledColumns returns, since filter keeps order.
     * findColumn returns the first entry whose id matches, so a second column with the same id
     * would never be found. Every defaultOperatorOverride below names an operator that is also in
     * that column's own rule list.
     */
    private val columns = listOf(
        FilterColumn(
            id = FilterColumnId.Title,
            label = "Title",
            type = FilterColumnType.Text,
            placeholder = "Enter title",
			operatorSpecs = containsRules,
			defaultOperatorOverride = FilterOperator.Contains,
        ),
        FilterColumn(
            id = FilterColumnId.Artist,
            label = "Artist",
            type = FilterColumnType.Text,
            placeholder = "Enter artist name",
			operatorSpecs = artistRules,
			defaultOperatorOverride = FilterOperator.Contains,
        ),
		FilterColumn(
			id = FilterColumnId.Album,
			label = "Album",
			type = FilterColumnType.Text,
			placeholder = "Enter album name",
			operatorSpecs = albumRules,
			defaultOperatorOverride = FilterOperator.Contains,
		),
		FilterColumn(
			id = FilterColumnId.Source,
			label = "Source",
			type = FilterColumnType.Source,
			placeholder = "Select source",
			operatorSpecs = sourceRules,
			defaultOperatorOverride = FilterOperator.IsAny,
		),
        FilterColumn(
            id = FilterColumnId.Tags,
            label = "Tags",
            type = FilterColumnType.Tag,
            placeholder = "Select tags",
			operatorSpecs = tagRules,
			defaultOperatorOverride = FilterOperator.IsAny,
        ),
        FilterColumn(
            id = FilterColumnId.Playlists,
            label = "Playlists",
            type = FilterColumnType.Playlist,
            placeholder = "Select playlists",
			operatorSpecs = playlistRules,
			defaultOperatorOverride = FilterOperator.IsAny,
        ),
        FilterColumn(
            id = FilterColumnId.Bpm,
            label = "BPM",
            type = FilterColumnType.Number,
            placeholder = "Enter BPM",
			operatorSpecs = bpmRules,
			defaultOperatorOverride = FilterOperator.Between,
        ),
		FilterColumn(
			id = FilterColumnId.Key,
			label = "Key",
			type = FilterColumnType.Enum,
			placeholder = "Select key",
			operatorSpecs = keyRules,
			defaultOperatorOverride = FilterOperator.Matches,
		),
		FilterColumn(
			id = FilterColumnId.StarRating,
			label = "Star Rating",
			type = FilterColumnType.Rating,
			placeholder = "Enter rating (1-5)",
			defaultOperatorOverride = FilterOperator.GreaterOrEqual,

			),
		FilterColumn(
			id = FilterColumnId.ReleaseDate,
			label = "Release Date",
			type = FilterColumnType.Date,
			placeholder = "DD/MM/YYYY",
			operatorSpecs = releaseDateRules,
			defaultOperatorOverride = FilterOperator.Within,
		),
		FilterColumn(
			id = FilterColumnId.AddedOn,
			label = "Added On",
			type = FilterColumnType.Date,
			placeholder = "DD/MM/YYYY",
			operatorSpecs = addedOnRules,
			defaultOperatorOverride = FilterOperator.Within,
		),
		FilterColumn(
			id = FilterColumnId.SavedFilter,
			label = "Saved filter",
			type = FilterColumnType.Text,
			placeholder = "Select saved filter",
			operatorSpecs = savedFilterRules,
			defaultOperatorOverride = FilterOperator.IsAny,
		),
		FilterColumn(
			id = FilterColumnId.Genres,
			label = "Genre",
			type = FilterColumnType.Text,
			placeholder = "Enter genre",
			operatorSpecs = genreRules,
			defaultOperatorOverride = FilterOperator.IsAny,
		),
		FilterColumn(
			id = FilterColumnId.Duration,
			label = "Duration",
			type = FilterColumnType.Number,
			placeholder = "Enter duration (seconds)",
			operatorSpecs = durationRules,
			defaultOperatorOverride = FilterOperator.Length,
		),
		FilterColumn(
			id = FilterColumnId.Label,
			label = "Label",
			type = FilterColumnType.Text,
			placeholder = "Enter label name",
			operatorSpecs = labelRules,
			defaultOperatorOverride = FilterOperator.IsAny,
		),
		FilterColumn(
			id = FilterColumnId.Comments,
			label = "Comment",
			type = FilterColumnType.Text,
			placeholder = "Enter comment text",
			operatorSpecs = commentRules,
			defaultOperatorOverride = FilterOperator.Contains,
		),
		FilterColumn(
			id = FilterColumnId.Color,
			label = "Color",
			type = FilterColumnType.Enum,
			placeholder = "Select color",
			operatorSpecs = colorRules,
			defaultOperatorOverride = FilterOperator.IsAny,
		),
		FilterColumn(
			id = FilterColumnId.HasDuplicates,
			label = "Merged",
			type = FilterColumnType.Boolean,
			operatorSpecs = mergedRules,
			defaultOperatorOverride = FilterOperator.Yes,
		),
		FilterColumn(
			id = FilterColumnId.HasLocalFile,
			label = "Has files",
			type = FilterColumnType.Boolean,
			operatorSpecs = hasFilesRules,
			defaultOperatorOverride = FilterOperator.Yes,
		),
		FilterColumn(
			id = FilterColumnId.HasMissingFields,
			label = "Missing fields",
			type = FilterColumnType.Boolean,
			operatorSpecs = missingFieldsRules,
			defaultOperatorOverride = FilterOperator.Yes,
		),
		FilterColumn(
			id = FilterColumnId.ShowHiddenTracks,
			label = "Visibility",
			type = FilterColumnType.Boolean,
			operatorSpecs = visibilityRules,
			defaultOperatorOverride = FilterOperator.ShowVisibleOnly,
		),
    )

    /**
     * This is a getter, so each read runs filter again and returns a fresh list. Columns whose
     * filterable is false are left out, and the rest keep the order of columns. For example, if
     * only StarRating reported filterable as false, the result would hold the other 20 columns,
     * with ReleaseDate directly after Key.
     */
    override val enabledColumns: List<FilterColumn>
        get() = columns.filter { it.filterable }

    /**
     * Looks through every column, not only the enabled ones, so this can return a column that
     * enabledColumns leaves out. Returns null when no column has the id.
     */
    override fun findColumn(id: FilterColumnId): FilterColumn? {
        // A linear scan over the 21 columns. For example, FilterColumnId.Bpm is found at the
        // seventh entry (index 6) after six failed comparisons, while an id with no column runs
        // the scan through all 21 entries.
        return columns.firstOrNull { it.id == id }
    }
}
