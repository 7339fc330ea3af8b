/*
 * Converts filter rows in both directions between the UI model (FilterRowUi and
 * AdvancedFilterGroupUi) and the stored SavedUiFilterPayload. On save, the build functions pass
 * rows through toRowPayloads. That step writes short column names and column-dependent operator
 * names, keeps a value only for operators that take an argument, and stores tag selections as
 * tagKey strings. On load, the parse functions pass rows through rowsToFilters. That step maps
 * names back with columnFromName and canonicalOperator, recognises plus/minus rows saved as
 * Between ranges, and resolves stored ids against the caller's tag list. The save-side and
 * load-side name tables must stay in step, or saved filters silently lose rows on reload.
 */
package com.velnoro.p3.ui.filterstate

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.AdvancedFilterGroupPayload
import com.velnoro.p3.domain.filtering.CanonicalFilterOperator
import com.velnoro.p3.domain.filtering.FilterRowFields
import com.velnoro.p3.domain.filtering.FilterRowPayload
import com.velnoro.p3.domain.filtering.FilterSurface
import com.velnoro.p3.domain.filtering.SavedUiFilterPayload
import com.velnoro.p3.domain.filtering.sourceKeysForValue
import com.velnoro.p3.ui.components.filters.AdvancedGroupOperator
import com.velnoro.p3.ui.components.filters.DurationFilterOptions
import com.velnoro.p3.ui.components.filters.FilterColumnCatalog
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterColumnRegistry
import com.velnoro.p3.ui.components.filters.FilterColumnType
import com.velnoro.p3.ui.components.filters.FilterConjunction
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.components.filters.FilterRowUi
import com.velnoro.p3.ui.components.filters.FilterValue
import com.velnoro.p3.ui.components.filters.parseValue

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Joins the id of the tag's source's source and the tag source's id with a colon. toRowPayloads
 * writes this key into selectedIds, and rowsToFilters indexes tags by it, so both sides must build
 * it the same way.
 */
private fun tagKey(tag: Tag): String =
    "${tag.source.source.id}:${tag.source.id}"

/**
 * Builds the "kind:" id that resolveTags expands into every tag whose platformListKind equals the
 * given kind.
 */
fun kindKey(kind: String): String =
    "kind:$kind"

// An id with the "kind:" prefix selects every tag of that platform list kind.
private fun resolveTags(
    tagIndex: Map<String, Tag>,
    ids: List<String>,
    tags: List<Tag>,
): List<Tag> {
    // removePrefix returns the value unchanged when the prefix is absent, so the comparison
    // detects kind ids. Ids not found in tagIndex are dropped. distinctBy keeps the first tag per
    // key, so a tag named directly and also matched by its kind appears once.
    return ids
        .flatMap { value ->
            val kind = value.removePrefix("kind:")
            if (kind != value) tags.filter { it.platformListKind == kind }
            else listOfNotNull(tagIndex[value])
        }
        .distinctBy(::tagKey)
}

/**
 * Source values that name a SourceType constant are replaced by its label(). valueOf throws for
 * other strings, and runCatching then keeps the original text. distinct collapses a constant name
 * and its label into one entry when both are present.
 */
private fun expandSources(values: List<String>, columnId: FilterColumnId): List<String> {
    if (columnId != FilterColumnId.Source) return values
    return values
        .map { source ->
            runCatching { SourceType.valueOf(source).label() }
                .getOrElse { source }
        }
        .distinct()
}

private fun expandValues(
    values: List<String>,
    columnId: FilterColumnId,
    operator: FilterOperator,
): List<String> {
    // Duration length values become their option label when findLabel finds one and otherwise stay
    // as stored. All other cases go on to source expansion, which changes only Source rows.
    if (columnId == FilterColumnId.Duration && operator == FilterOperator.Length) {
        return values.map { DurationFilterOptions.findLabel(it) ?: it }.distinct()
    }
    return expandSources(values, columnId)
}

private fun expandSourceAliases(values: List<String>, columnId: FilterColumnId): List<String> {
    if (columnId != FilterColumnId.Source) return values
    // Each Source value may expand to several keys through sourceKeysForValue. Keys shared between
    // values are kept once.
    return values.flatMap(::sourceKeysForValue).distinct()
}

/**
 * Gives a few columns short stored names and uses storageKey() for the rest. Every name here must
 * be mapped back by columnFromName.
 */
private fun columnName(id: FilterColumnId): String = when (id) {
    FilterColumnId.Source -> "source"
    FilterColumnId.Tags -> "tag"
    FilterColumnId.Playlists -> "playlist"
    FilterColumnId.StarRating -> "rating"
    FilterColumnId.AddedOn -> "addedOn"
    FilterColumnId.Genres -> "genre"
    FilterColumnId.Comments -> "comment"
    else -> id.storageKey()
}

/**
 * Reverses columnName. Names that are neither short names nor known storage keys yield null, and
 * rowsToFilters then drops the row.
 */
private fun columnFromName(name: String): FilterColumnId? = when (name) {
    "tag" -> FilterColumnId.Tags
    "genre" -> FilterColumnId.Genres
    "source" -> FilterColumnId.Source
    "rating" -> FilterColumnId.StarRating
    "comment" -> FilterColumnId.Comments
    "playlist" -> FilterColumnId.Playlists
    "addedOn" -> FilterColumnId.AddedOn
    else -> FilterColumnId.fromStorageKey(name)
}

/**
 * The when has no else, so every FilterOperator constant is covered and adding one forces a choice
 * here. IncludeAll and IsAll are both stored as "IsAll", so an IncludeAll row reloads as IsAll.
 */
private fun operatorName(row: FilterRowUi): String {
    return when (row.operator) {
        FilterOperator.Contains -> "Contains"
        FilterOperator.NotContains -> "DoesNotContain"
        FilterOperator.IncludeAll -> "IsAll"
        FilterOperator.IsAny -> "IsAny"
        FilterOperator.IsAll -> "IsAll"
        FilterOperator.IsNot -> "IsNot"
        FilterOperator.IsNone -> "IsNone"
        // Equals is stored under a column-specific name. For example, Equals on Source is saved as
        // "IsAny" and reloads as FilterOperator.IsAny, because canonicalOperator accepts that name
        // directly.
        FilterOperator.Equals -> when (row.columnId) {
            FilterColumnId.Source, FilterColumnId.Color -> "IsAny"
            FilterColumnId.AddedOn, FilterColumnId.ReleaseDate -> "On"
            FilterColumnId.Key -> "Matches"
            else -> row.operator.name
        }
        FilterOperator.NotEquals -> when (row.columnId) {
            FilterColumnId.Source, FilterColumnId.Color -> "IsNot"
            FilterColumnId.AddedOn, FilterColumnId.ReleaseDate -> "NotOn"
            FilterColumnId.Key -> "IsNot"
            else -> row.operator.name
        }
        FilterOperator.GreaterThan -> when (row.columnId) {
            FilterColumnId.AddedOn, FilterColumnId.ReleaseDate -> "After"
            else -> "GreaterThan"
        }
        FilterOperator.GreaterOrEqual -> when (row.columnId) {
            FilterColumnId.AddedOn, FilterColumnId.ReleaseDate -> "OnOrAfter"
            else -> "GreaterOrEqual"
        }
        FilterOperator.LessThan -> when (row.columnId) {
            FilterColumnId.AddedOn, FilterColumnId.ReleaseDate -> "Before"
            else -> "LessThan"
        }
        FilterOperator.LessOrEqual -> when (row.columnId) {
            FilterColumnId.AddedOn, FilterColumnId.ReleaseDate -> "OnOrBefore"
            else -> "LessOrEqual"
        }
        FilterOperator.Between -> "Between"
        FilterOperator.PlusMinus -> "PlusMinus"
        FilterOperator.Matches -> "Matches"
        FilterOperator.Length -> "Length"
        FilterOperator.On -> "On"
        FilterOperator.NotOn -> "NotOn"
        FilterOperator.Before -> "Before"
        FilterOperator.OnOrBefore -> "OnOrBefore"
        FilterOperator.After -> "After"
        FilterOperator.OnOrAfter -> "OnOrAfter"
        FilterOperator.Within -> "Within"
        // "IsEmpty" and "IsNotEmpty" are not FilterOperator names, so on load they go through
        // CanonicalFilterOperator and come back as IsNull and IsNotNull.
        FilterOperator.IsNull -> "IsEmpty"
        FilterOperator.IsNotNull -> "IsNotEmpty"
        FilterOperator.Yes -> "Yes"
        FilterOperator.No -> "No"
        FilterOperator.ShowVisibleOnly -> "ShowVisibleOnly"
        FilterOperator.ShowHiddenOnly -> "ShowHiddenOnly"
        FilterOperator.ShowAll -> "ShowAll"
    }
}

/**
 * Set-style, yes/no, visibility and empty-check operators store no value. Their selection, if any,
 * travels in selectedIds. Other operators store the raw value, or nothing when it is blank.
 */
private fun operatorArgs(row: FilterRowUi): List<String> {
    return when (row.operator) {
        FilterOperator.Length,
        FilterOperator.IsAny,
        FilterOperator.IsAll,
        FilterOperator.IsNot,
        FilterOperator.IsNone,
        FilterOperator.IsNull,
        FilterOperator.IsNotNull,
        FilterOperator.Yes,
        FilterOperator.No,
        FilterOperator.ShowVisibleOnly,
        FilterOperator.ShowHiddenOnly,
        FilterOperator.ShowAll,
        -> emptyList()
        else -> listOfNotNull(row.rawValue.takeIf { it.isNotBlank() })
    }
}

private fun canonicalOperator(
    row: FilterRowPayload,
    columnId: FilterColumnId,
): FilterOperator? {
    // A name equal to a FilterOperator constant is used as is. Only other names, such as
    // "DoesNotContain" or "IsEmpty", are looked up in CanonicalFilterOperator. A name in neither
    // enum returns null, and the row is dropped.
    runCatching { FilterOperator.valueOf(row.operator) }.getOrNull()?.let { return it }
    val canonical = runCatching { CanonicalFilterOperator.valueOf(row.operator) }.getOrNull()
        ?: return null
    return when (canonical) {
        CanonicalFilterOperator.Contains -> FilterOperator.Contains
        CanonicalFilterOperator.DoesNotContain -> FilterOperator.NotContains
        // Set operators are accepted only on the columns listed. Any other column returns null,
        // which drops the row on load.
        CanonicalFilterOperator.IsAny -> when (columnId) {
            FilterColumnId.Source,
            FilterColumnId.Genres,
            FilterColumnId.Comments,
            FilterColumnId.Color,
            FilterColumnId.Key,
            FilterColumnId.SavedFilter,
            FilterColumnId.Artist,
            FilterColumnId.Album,
            FilterColumnId.Label,
            -> FilterOperator.IsAny
            FilterColumnId.Tags,
            FilterColumnId.Playlists,
            -> FilterOperator.IsAny
            else -> null
        }
        CanonicalFilterOperator.IsAll -> when (columnId) {
            FilterColumnId.Source,
            FilterColumnId.Tags,
            FilterColumnId.Playlists,
            FilterColumnId.Genres,
            FilterColumnId.SavedFilter,
            FilterColumnId.Label,
            -> FilterOperator.IsAll
            else -> null
        }
        CanonicalFilterOperator.IsNot -> when (columnId) {
            FilterColumnId.Source,
            FilterColumnId.Genres,
            FilterColumnId.Comments,
            FilterColumnId.Color,
            FilterColumnId.Key,
            FilterColumnId.SavedFilter,
            FilterColumnId.Artist,
            FilterColumnId.Album,
            FilterColumnId.Label,
            -> FilterOperator.IsNot
            FilterColumnId.Tags,
            FilterColumnId.Playlists,
            -> FilterOperator.IsNot
            else -> null
        }
        // IsNone is accepted only for SavedFilter columns.
        CanonicalFilterOperator.IsNone -> when (columnId) {
            FilterColumnId.SavedFilter -> FilterOperator.IsNone
            else -> null
        }
        CanonicalFilterOperator.Equals -> FilterOperator.Equals
        CanonicalFilterOperator.NotEquals -> FilterOperator.NotEquals
        CanonicalFilterOperator.GreaterThan -> FilterOperator.GreaterThan
        CanonicalFilterOperator.GreaterOrEqual -> FilterOperator.GreaterOrEqual
        CanonicalFilterOperator.LessThan -> FilterOperator.LessThan
        CanonicalFilterOperator.LessOrEqual -> FilterOperator.LessOrEqual
        CanonicalFilterOperator.Between -> FilterOperator.Between
        CanonicalFilterOperator.PlusMinus -> FilterOperator.PlusMinus
        CanonicalFilterOperator.Matches -> FilterOperator.Matches
        CanonicalFilterOperator.Length -> FilterOperator.Length
        CanonicalFilterOperator.On -> FilterOperator.On
        CanonicalFilterOperator.NotOn -> FilterOperator.NotOn
        CanonicalFilterOperator.Before -> FilterOperator.Before
        CanonicalFilterOperator.OnOrBefore -> FilterOperator.OnOrBefore
        CanonicalFilterOperator.After -> FilterOperator.After
        CanonicalFilterOperator.OnOrAfter -> FilterOperator.OnOrAfter
        CanonicalFilterOperator.Within -> FilterOperator.Within
        CanonicalFilterOperator.IsEmpty -> FilterOperator.IsNull
        CanonicalFilterOperator.IsNotEmpty -> FilterOperator.IsNotNull
        CanonicalFilterOperator.Yes -> FilterOperator.Yes
        CanonicalFilterOperator.No -> FilterOperator.No
        CanonicalFilterOperator.ShowVisibleOnly -> FilterOperator.ShowVisibleOnly
        CanonicalFilterOperator.ShowHiddenOnly -> FilterOperator.ShowHiddenOnly
        CanonicalFilterOperator.ShowAll -> FilterOperator.ShowAll
    }
}

private fun toRowPayloads(rows: List<FilterRowUi>): List<FilterRowPayload> =
    rows.map { row ->
        val typed = row.typedValue
        // A plus/minus row is saved as "Between" so that readers which only understand ranges
        // still get bounds. The first value is the computed range and the second is the original
        // trimmed raw text, which plusMinusText checks on load. No selectedIds are written for
        // this case.
        if (row.operator == FilterOperator.PlusMinus && typed is FilterValue.NumberAroundValue) {
            FilterRowPayload(
                conjunction = row.conjunction?.name,
                columnId = columnName(row.columnId),
                operator = "Between",
                values = listOf(rangeText(typed), row.rawValue.trim()),
            )
        } else {
            // Resolved selectedTags take precedence over selectedIds and are stored as tagKey
            // strings. The conjunction is stored by enum name, or as null.
            FilterRowPayload(
                conjunction = row.conjunction?.name,
                columnId = columnName(row.columnId),
                operator = operatorName(row),
                values = operatorArgs(row),
                selectedIds = if (row.selectedTags.isNotEmpty()) row.selectedTags.map(::tagKey) else row.selectedIds,
            )
        }
    }

/**
 * For example, target 120 and delta 5 give "115..125", and target 120 and delta 2.5 give
 * "117.5..122.5".
 */
private fun rangeText(value: FilterValue.NumberAroundValue): String {
    val lower = value.target - value.delta
    val upper = value.target + value.delta
    return "${formatNumber(lower)}..${formatNumber(upper)}"
}

private fun formatNumber(value: Float): String {
    // Rounds to three decimal places. Whole results print without a fraction, e.g. 125f gives
    // "125". Others print as a Double, e.g. 0.1f scales to 100.0000015, rounds to 100, and prints
    // "0.1".
    val scaled = (value * 1000f).roundToLong()
    return if (scaled % 1000L == 0L) {
        (scaled / 1000L).toString()
    } else {
        (scaled / 1000.0).toString()
    }
}

// A plus/minus row is stored as a Between range whose second value keeps the original "±" text.
private fun plusMinusText(row: FilterRowPayload): String? {
    if (row.operator != "Between" && row.operator != "Between") return null
    // Without a "±" in the second value the row is an ordinary Between and is returned as such.
    val plusMinus = row.values.getOrNull(1)?.trim()?.takeIf { it.contains("±") } ?: return null
    val around = parseValue(plusMinus, FilterColumnType.Number) as? FilterValue.NumberAroundValue
        ?: return null
    // Only the first value is parsed as the range. The second must parse as a target with a delta.
    val range = parseValue(row.values.first(), FilterColumnType.Number) as? FilterValue.NumberRangeValue
        ?: return null
    val expectedLower = around.target - around.delta
    val expectedUpper = around.target + around.delta
    // Each bound must lie within 0.01 of target ∓ delta, which allows for float rounding in
    // rangeText. For example, target 120 and delta 5 need a lower bound near 115 and an upper
    // bound near 125. The negated less-than also rejects NaN bounds. A range edited apart from its
    // "±" text loads as a plain Between.
    if (!(abs(range.lower - expectedLower) < 0.01f)) return null
    if (!(abs(range.upper - expectedUpper) < 0.01f)) return null
    return plusMinus
}

/**
 * Keeps each group's id and operator name and converts its rows with the same rules as ungrouped
 * rows.
 */
private fun toGroupPayloads(groups: List<AdvancedFilterGroupUi>): List<AdvancedFilterGroupPayload> =
    groups.map { group ->
        AdvancedFilterGroupPayload(
            id = group.id,
            operator = group.operator.name,
            rows = toRowPayloads(group.rows),
        )
    }

/**
 * Saves only the basic rows with the surface, which defaults to Tracks.
 */
fun buildSavedPayload(
    rows: List<FilterRowUi>,
    surface: FilterSurface = FilterSurface.Tracks,
): SavedUiFilterPayload = SavedUiFilterPayload(
    surface = surface,
    rows = toRowPayloads(rows),
)

/**
 * The group operator is stored by enum name. advancedOperator reads it back and may override a
 * stored AllTrue from the row conjunctions.
 */
fun buildAdvancedPayload(
    rows: List<FilterRowUi>,
    advancedRows: List<FilterRowUi>,
    advancedGroupOperator: AdvancedGroupOperator = AdvancedGroupOperator.AllTrue,
    advancedGroups: List<AdvancedFilterGroupUi> = emptyList(),
    surface: FilterSurface = FilterSurface.Tracks,
): SavedUiFilterPayload = SavedUiFilterPayload(
    surface = surface,
    rows = toRowPayloads(rows),
    advancedRows = toRowPayloads(advancedRows),
    advancedGroupOperator = advancedGroupOperator.name,
    advancedGroups = toGroupPayloads(advancedGroups),
)

private fun rowsToFilters(
    rows: List<FilterRowPayload>,
    tags: List<Tag>,
    registry: FilterColumnRegistry,
): List<FilterRowUi> {
    // Built once per call so that stored tagKey ids resolve in constant time.
    val tagIndex = tags.associateBy(::tagKey)
    // A row is dropped when it has no column key, an unknown column or an unusable operator. index
    // stays the position in the stored list, counting dropped rows.
    return rows.mapIndexedNotNull { index, row ->
        val columnId = columnFromName(FilterRowFields.columnKeyOf(row) ?: return@mapIndexedNotNull null)
            ?: return@mapIndexedNotNull null
        // The registry is tried first, then the built-in catalog. If neither knows the column, the
        // non-null assertion throws a NullPointerException.
        val column = registry.findColumn(columnId) ?: FilterColumnCatalog.findColumn(columnId)!!
        // Plus/minus detection runs only for Number columns. When it matches, the operator is
        // forced to PlusMinus and only the "±" text is used as the value.
        val betweenText = if (column.type == FilterColumnType.Number) plusMinusText(row) else null
        val operator = when {
            betweenText != null -> FilterOperator.PlusMinus
            else -> canonicalOperator(row, columnId) ?: return@mapIndexedNotNull null
        }
        val values = betweenText?.let { listOf(it) } ?: FilterRowFields.valuesOf(row)
        // The first row always gets a null conjunction. Later rows keep a stored conjunction that
        // names a FilterConjunction, and anything else becomes And.
        FilterRowUi(
            conjunction = row.conjunction?.let { runCatching { FilterConjunction.valueOf(it) }.getOrNull() }
                ?.takeIf { index != 0 }
                ?: if (index == 0) null else FilterConjunction.And,
            columnId = columnId,
            operator = operator,
            selectedTags = emptyList(),
        ).let { filter ->
            val rawValue = values.firstOrNull().orEmpty()
            // These operators take no value, so withRawValue is skipped and the row keeps the
            // value set by the constructor.
            val filterWithValue = if (operator == FilterOperator.IsNull || operator == FilterOperator.IsNotNull || operator == FilterOperator.Yes || operator == FilterOperator.No) {
                filter
            } else {
                filter.withRawValue(rawValue, column)
            }
            val selectedIds = FilterRowFields.selectedIdsOf(row)
            // Tag and Playlist selections are carried only by selectedTags, so their labels stay
            // empty. Other columns fall back to the stored values when no ids were saved.
            val normalizedIds = if (column.type == FilterColumnType.Tag || column.type == FilterColumnType.Playlist) {
                emptyList()
            } else {
                selectedIds.ifEmpty { values }
            }
            val selectedLabels = expandSourceAliases(normalizedIds, columnId)
            val normalizedLabels = expandValues(selectedLabels, columnId, operator)
            // A blank stored value is replaced by the first normalized label, so set-style rows
            // still show a value.
            val normalizedRawValue = rawValue.ifBlank { normalizedLabels.firstOrNull().orEmpty() }
            // selectedTags are resolved from the ids exactly as stored. selectedIds and
            // selectedLabels get the alias-expanded and label-expanded forms.
            filterWithValue.copy(selectedTags = resolveTags(tagIndex, selectedIds, tags))
                .copy(rawValue = normalizedRawValue, selectedIds = selectedLabels, selectedLabels = normalizedLabels)
        }
    }
}

fun parseRows(payload: SavedUiFilterPayload, tags: List<Tag>, registry: FilterColumnRegistry): List<FilterRowUi> =
    rowsToFilters(payload.rows, tags, registry)

fun parseAdvancedRows(payload: SavedUiFilterPayload, tags: List<Tag>, registry: FilterColumnRegistry): List<FilterRowUi> =
    rowsToFilters(payload.advancedRows, tags, registry)

/**
 * An invalid or missing stored name makes explicit null, and runCatching absorbs the exception
 * valueOf throws.
 */
fun advancedOperator(payload: SavedUiFilterPayload): AdvancedGroupOperator {
    val explicit = runCatching {
        AdvancedGroupOperator.valueOf(payload.advancedGroupOperator)
    }.getOrNull()
    val fromRows = groupOperator(payload.advancedRows)
    return when {
        // Falls back to the operator implied by the row conjunctions when none, or only the default, was stored.
        explicit == null -> fromRows
        // For example, a stored AllTrue with row conjunctions [null, "Or", "Or"] yields AnyTrue. A
        // stored AnyTrue or NoneTrue is always kept.
        explicit == AdvancedGroupOperator.AllTrue && fromRows != AdvancedGroupOperator.AllTrue -> fromRows
        else -> explicit
    }
}

/**
 * A group operator that is not a valid name becomes AllTrue.
 */
fun parseGroups(payload: SavedUiFilterPayload, tags: List<Tag>, registry: FilterColumnRegistry): List<AdvancedFilterGroupUi> =
    payload.advancedGroups.map { group ->
        val operator = runCatching { AdvancedGroupOperator.valueOf(group.operator) }
            .getOrDefault(AdvancedGroupOperator.AllTrue)
        val rows = rowsToFilters(group.rows, tags, registry)
        // A stored id is reused. Without one, the group gets AdvancedFilterGroupUi's default id.
        group.id?.let { groupId ->
            AdvancedFilterGroupUi(
                id = groupId,
                operator = operator,
                rows = rows,
            )
        } ?: AdvancedFilterGroupUi(
            operator = operator,
            rows = rows,
        )
    }

/**
 * Derives an operator from the row conjunctions and is used by advancedOperator when the stored
 * name is absent or is AllTrue.
 */
private fun groupOperator(rows: List<FilterRowPayload>): AdvancedGroupOperator {
    if (rows.isEmpty()) return AdvancedGroupOperator.AllTrue
    val conjunctions = rows.map(FilterRowPayload::conjunction)
    // NoneTrue requires "Not" on every row, the first included.
    if (conjunctions.all { it == "Not" }) return AdvancedGroupOperator.NoneTrue
    return when {
        // The first row's conjunction is ignored. At least two rows are needed, and every later
        // row must be "Or". For example, [null, "Or"] gives AnyTrue, while [null, "Or", "And"] or
        // a single row gives AllTrue.
        conjunctions.drop(1).any() && conjunctions.drop(1).all { it == "Or" } -> AdvancedGroupOperator.AnyTrue
        else -> AdvancedGroupOperator.AllTrue
    }
}
