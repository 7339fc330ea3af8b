/*
 * Turns the filter rows edited in the UI into one domain FilterNode tree. createTree drops rows
 * whose column is unknown or not filled, handles a lone row itself and otherwise passes the rows
 * to combine. combine folds the rows left to right into flattened AndFilter groups and then ANDs
 * the negation of every Not row onto the result. createNode maps one row to a node from its column
 * and operator, using the registry for column types, savedFilters for saved-filter rows and
 * distinctTagKeys for tag selections. An exception while building a node is logged and yields
 * null, and callers skip null nodes.
 */
package com.velnoro.p3.ui.filterstate

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.AllTagsFilter
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.AnyTagFilter
import com.velnoro.p3.domain.filtering.ContainsNode
import com.velnoro.p3.domain.filtering.DateBetweenNode
import com.velnoro.p3.domain.filtering.EqualsNode
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.GreaterOrEqualNode
import com.velnoro.p3.domain.filtering.GreaterThanNode
import com.velnoro.p3.domain.filtering.LessOrEqualNode
import com.velnoro.p3.domain.filtering.LessThanNode
import com.velnoro.p3.domain.filtering.LogicalOperator
import com.velnoro.p3.domain.filtering.NotEqualsNode
import com.velnoro.p3.domain.filtering.NotFilter
import com.velnoro.p3.domain.filtering.NotInListNode
import com.velnoro.p3.domain.filtering.NotNullNode
import com.velnoro.p3.domain.filtering.NullNode
import com.velnoro.p3.domain.filtering.RangeNode
import com.velnoro.p3.domain.filtering.RelativeDateUnit
import com.velnoro.p3.domain.filtering.TrackIdFilter
import com.velnoro.p3.domain.filtering.TrackShowFilterValue
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterColumnRegistry
import com.velnoro.p3.ui.components.filters.FilterColumnType
import com.velnoro.p3.ui.components.filters.FilterConjunction
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.components.filters.FilterRowUi
import com.velnoro.p3.ui.components.filters.FilterValue
import com.velnoro.p3.ui.components.filters.MusicalKeyCompatibility
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.todayIn
import kotlin.time.Clock

/**
 * Converts FilterRowUi values into domain FilterNode trees.
 *
 * - Saved Filter rows (FilterColumnId.SavedFilter) are resolved by FilterRowUi.rowId
 * - AND/OR conjunctions
 * - Not as a row conjunction modifier (negates the row's effective node)
 */
class FilterNodeConverter {
    /**
     * Shared logger; createNode uses it for unknown column ids and for exceptions caught while
     * building a node.
     */
    private val logger = AppLogger.getInstance()

    /**
     * Returns null when no row contributes, so callers must treat null as "no filter", not as
     * "match nothing".
     */
    fun createTree(
        rows: List<FilterRowUi>,
        registry: FilterColumnRegistry,
        savedFilters: Map<String, FilterNode>
    ): FilterNode? {
        // An empty list short-circuits before any registry lookup.
        if (rows.isEmpty()) return null

        // Only filled rows are evaluated.
        val activeRows = rows.filter { row ->
            val column = registry.findColumn(row.columnId)
            // A row is kept only if its column id resolves in the registry and the row reports
            // itself filled for that column, so half-edited rows never reach createNode.
            column != null && row.isFilled(column)
        }

        // When every row was dropped, the result is null rather than an empty AndFilter.
        if (activeRows.isEmpty()) {
            if (FeatureFlags.isDebugLoggingEnabled()) {
                // Diagnostic message for this case; it is not logged.
                val message = { "no valid rows -> null" }
            }
            return null
        }
        // A lone row skips combine so its Not conjunction can be applied directly; in a multi-row
        // list the first row's conjunction is otherwise only used to sort Not rows from the rest.
        if (activeRows.size == 1) {
            val onlyRow = activeRows.first()
            val only = createNode(onlyRow, registry, savedFilters)
            // If createNode yields null, the row is dropped entirely instead of producing
            // NotFilter over nothing.
            return if (onlyRow.conjunction == FilterConjunction.Not && only != null) {
                NotFilter(only)
            } else {
                only
            }
        }

        return combine(activeRows, registry, savedFilters)
    }

    /**
     * Builds the tree with no operator precedence: rows A, B (And), C (Or) give
     * AndFilter([AndFilter([A, B], And), C], Or), that is (A AND B) OR C.
     */
    private fun combine(
        rows: List<FilterRowUi>,
        registry: FilterColumnRegistry,
        savedFilters: Map<String, FilterNode>
    ): FilterNode? {
        if (rows.isEmpty()) return null
        if (rows.size == 1) return createNode(rows.first(), registry, savedFilters)

        // Not rows are split out first so their negations are applied after all other rows,
        // wherever they sit in the list.
        val notRows = ArrayList<FilterRowUi>()
        val standardRows = ArrayList<FilterRowUi>()
        for (row in rows) {
            if (row.conjunction == FilterConjunction.Not) notRows.add(row) else standardRows.add(row)
        }

        var combined: FilterNode? = null
        for (row in standardRows) {
            // Rows that yield no node are skipped, and the next usable row becomes the seed if
            // nothing has been combined yet; the seed row's own conjunction is never read.
            val node = createNode(row, registry, savedFilters) ?: continue
            combined = if (combined == null) {
                node
            } else {
                // A row with no conjunction joins with And.
                val conjunction = row.conjunction ?: FilterConjunction.And
                when (conjunction) {
                    FilterConjunction.Or -> {
                        val existing = combined
                        // An existing Or group is extended in place, so A OR B OR C stays one
                        // three-child group instead of nesting pairs.
                        if (existing is AndFilter && existing.operator == LogicalOperator.Or) {
                            AndFilter(existing.children + node, LogicalOperator.Or)
                        } else {
                            AndFilter(listOf(existing, node), LogicalOperator.Or)
                        }
                    }

                    FilterConjunction.Not -> {
                        val negatedNode = NotFilter(node)
                        val existing = combined
                        if (existing is AndFilter && existing.operator == LogicalOperator.And) {
                            AndFilter(existing.children + negatedNode, LogicalOperator.And)
                        } else {
                            AndFilter(listOf(existing, negatedNode), LogicalOperator.And)
                        }
                    }

                    FilterConjunction.And -> {
                        val existing = combined
                        // Same flattening for And: consecutive And rows append to one And group; a
                        // leaf or an Or group is wrapped together with the new node.
                        if (existing is AndFilter && existing.operator == LogicalOperator.And) {
                            AndFilter(existing.children + node, LogicalOperator.And)
                        } else {
                            AndFilter(listOf(existing, node), LogicalOperator.And)
                        }
                    }
                }
            }
        }

        // Starts from the standard-row result. Example: rows A, Not B, C (Or) give A OR C first,
        // and then AndFilter([AndFilter([A, C], Or), NotFilter(B)], And).
        var notCombined: FilterNode? = combined
        for (row in notRows) {
            val node = createNode(row, registry, savedFilters) ?: continue
            val negatedNode = NotFilter(node)
            // If no standard row produced a node, the first negated node becomes the whole result
            // on its own.
            notCombined = when (val existing = notCombined) {
                null -> negatedNode
                is AndFilter -> {
                    // Negations join an existing And group as extra children; an Or group is
                    // wrapped, so the negation applies to the whole disjunction.
                    if (existing.operator == LogicalOperator.And) {
                        AndFilter(existing.children + negatedNode, LogicalOperator.And)
                    } else {
                        AndFilter(listOf(existing, negatedNode), LogicalOperator.And)
                    }
                }

                else -> AndFilter(listOf(existing, negatedNode), LogicalOperator.And)
            }
        }

        // Null only when no row, standard or Not, produced a node.
        return notCombined
    }

    /**
     * Maps one row to a node by column and operator. A null result means the row adds nothing;
     * combine and createTree drop it.
     */
    private fun createNode(
        row: FilterRowUi,
        registry: FilterColumnRegistry,
        savedFilters: Map<String, FilterNode>
    ): FilterNode? {
        val column = registry.findColumn(row.columnId)
        if (column == null) {
            // Unknown ids are logged and dropped instead of throwing, so one bad row does not void
            // the whole tree.
            logger.debug("FilterNodeConverter") { "unknown column id='${row.columnId}'" }
            return null
        }

        // Saved-filter rows are resolved via rowId
        if (row.columnId == FilterColumnId.SavedFilter) {
            // The saved tree is returned as is, keyed by the row's rowId. If no entry exists, the
            // row falls through to the normal operator handling below.
            val resolved = savedFilters[row.rowId]
            if (resolved != null) return resolved
        }

        // The column's fieldName is the field that every node built below targets.
        val track = row.columnId.fieldName

        // Show-tracks column maps its operator to a visibility value.
        if (row.columnId == FilterColumnId.ShowHiddenTracks) {
            // Yes and No double as ShowAll and ShowVisibleOnly here; any other operator makes the
            // row contribute nothing.
            val mode = when (row.operator) {
                FilterOperator.ShowVisibleOnly, FilterOperator.No -> TrackShowFilterValue.VisibleOnly.value
                FilterOperator.ShowHiddenOnly -> TrackShowFilterValue.HiddenOnly.value
                FilterOperator.ShowAll, FilterOperator.Yes -> TrackShowFilterValue.All.value
                else -> return null
            }
            return EqualsNode(track = track, value = mode)
        }

        // Selected tags count only for Tag and Playlist columns; on other column types they are
        // ignored and the operators below fall back to rawValue or selectedIds.
        val tagIds = if ((column.type == FilterColumnType.Tag || column.type == FilterColumnType.Playlist) && row.selectedTags.isNotEmpty()) {
            row.selectedTags
        } else {
            emptyList()
        }

        // Every branch runs inside this try, so an invalid date or any other exception turns into
        // a logged null instead of escaping createTree.
        return try {
            when (row.operator) {
                FilterOperator.ShowVisibleOnly,
                FilterOperator.ShowHiddenOnly,
                FilterOperator.ShowAll -> null // handled above

                FilterOperator.No -> EqualsNode(track = track, value = false)
                FilterOperator.Yes -> EqualsNode(track = track, value = true)

                // Between supports date ranges, explicit numeric bounds and percentage tolerances;
                // any other value type makes the row contribute nothing.
                FilterOperator.Between -> when (val v = row.typedValue) {
                    is FilterValue.DateRangeValue -> DateBetweenNode(
                        track = track,
                        start = v.start.toLocalDate(),
                        endInclusive = v.end.toLocalDate()
                    )
                    is FilterValue.NumberRangeValue -> RangeNode(track = track, min = v.lower, max = v.upper)
                    is FilterValue.NumberToleranceValue -> {
                        // Percent tolerance around the target. Example: target 120, percent 5
                        // gives delta 6 and the range 114 to 126. A negative target gives min
                        // greater than max.
                        val delta = v.target * (v.percent / 100f)
                        RangeNode(track = track, min = v.target - delta, max = v.target + delta)
                    }
                    else -> null
                }

                // An absolute spread. Example: target 128, delta 4 gives RangeNode(124, 132).
                FilterOperator.PlusMinus -> when (val v = row.typedValue) {
                    is FilterValue.NumberAroundValue -> RangeNode(
                        track = track,
                        min = v.target - v.delta,
                        max = v.target + v.delta
                    )
                    is FilterValue.NumberToleranceValue -> {
                        // Same percent rule as Between. Example: target 200, percent 10 gives
                        // delta 20 and the range 180 to 220.
                        val delta = v.target * (v.percent / 100f)
                        RangeNode(track = track, min = v.target - delta, max = v.target + delta)
                    }
                    else -> null
                }

                FilterOperator.Length -> {
                    // Length categories apply only to the Duration column; other columns yield
                    // null.
                    if (row.columnId != FilterColumnId.Duration) return null

                    // selectedIds win; labels are read only when there are no ids. Case is
                    // ignored, unknown words are dropped and repeats removed, so ["Short", "LONG",
                    // "x", "short"] becomes ["short", "long"].
                    val selected = row.selectedIds.ifEmpty { row.selectedLabels.map { it.lowercase() } }
                        .mapNotNull { value ->
                            when (value.lowercase()) {
                                "short", "medium", "long" -> value.lowercase()
                                else -> null
                            }
                        }
                        .distinct()

                    if (selected.isEmpty()) return null

                    val nodes = ArrayList<FilterNode>()
                    for (category in selected) {
                        // Thresholds on the duration field: short is at most 120, long at least
                        // 360, medium 120 to 360 inclusive. A value of exactly 120 therefore
                        // matches both short and medium.
                        val node: FilterNode? = when (category) {
                            "short" -> LessOrEqualNode(track = track, value = 120)
                            "long" -> GreaterOrEqualNode(track = track, value = 360)
                            "medium" -> AndFilter(
                                listOf(
                                    GreaterOrEqualNode(track = track, value = 120),
                                    LessOrEqualNode(track = track, value = 360)
                                ),
                                LogicalOperator.And
                            )
                            else -> null
                        }
                        if (node != null) nodes.add(node)
                    }
                    // Several categories are ORed. Short plus long gives AndFilter([<=120, >=360],
                    // Or), which excludes the middle band.
                    if (nodes.isEmpty()) null else if (nodes.size == 1) nodes.first() else AndFilter(nodes, LogicalOperator.Or)
                }

                // Within keeps values on or after the resolved past date, so the boundary day
                // itself matches.
                FilterOperator.Within -> when (val v = row.typedValue) {
                    is FilterValue.RelativeDateValue -> GreaterOrEqualNode(track = track, value = resolveRelativeDate(v))
                    else -> null
                }

                FilterOperator.IsNull -> NullNode(track = track)
                // For StarRating, "not null" means a rating above 0, so a stored 0 counts as
                // unrated.
                FilterOperator.IsNotNull -> if (row.columnId == FilterColumnId.StarRating) {
                    GreaterThanNode(track = track, value = 0)
                } else {
                    NotNullNode(track = track)
                }

                FilterOperator.Contains -> {
                    if (tagIds.isEmpty()) {
                        // With no tags selected, Contains is a text match on the raw input.
                        ContainsNode(track = track, value = row.rawValue)
                    } else {
                        // With tags selected, a track matches if it has any of them, after
                        // expansion to their link groups.
                        AnyTagFilter(track = track, tagIds = tagIds.distinctTagKeys())
                    }
                }
                FilterOperator.NotContains -> {
                    if (tagIds.isEmpty()) {
                        // The negation of the Contains branch above: no substring match, or none
                        // of the expanded tags.
                        NotFilter(ContainsNode(track = track, value = row.rawValue))
                    } else {
                        NotFilter(AnyTagFilter(track = track, tagIds = tagIds.distinctTagKeys()))
                    }
                }

                FilterOperator.IncludeAll -> {
                    if (tagIds.isEmpty()) {
                        // With no tags, IncludeAll falls back to the same text match as Contains,
                        // so it differs only when tags are selected.
                        ContainsNode(track = track, value = row.rawValue)
                    } else {
                        AllTagsFilter(track = track, tagIds = tagIds.distinctTagKeys())
                    }
                }

                FilterOperator.IsAny -> {
                    if (tagIds.isEmpty()) {
                        // Without tags or selected ids, the row is dropped. createSourceIdFilter's
                        // result is used when not null; otherwise the ids go into a TrackIdFilter.
                        if (row.selectedIds.isEmpty()) return null
                        createSourceIdFilter(row) ?: TrackIdFilter(track = track, tagIds = row.selectedIds)
                    } else {
                        AnyTagFilter(track = track, tagIds = tagIds.distinctTagKeys())
                    }
                }

                FilterOperator.IsAll -> {
                    if (tagIds.isEmpty()) {
                        if (row.selectedIds.isEmpty()) return null
                        // One EqualsNode per id, all required together on the same field.
                        val nodes = row.selectedIds.map { id -> EqualsNode(track = track, value = id) }
                        AndFilter(nodes, LogicalOperator.And)
                    } else {
                        AllTagsFilter(track = track, tagIds = tagIds.distinctTagKeys())
                    }
                }

                FilterOperator.IsNot, FilterOperator.IsNone -> {
                    if (tagIds.isEmpty()) {
                        if (row.selectedIds.isEmpty()) return null
                        // IsNot and IsNone behave the same: exclusion of the listed ids, or of any
                        // expanded tag.
                        NotInListNode(track = track, values = row.selectedIds)
                    } else {
                        NotFilter(AnyTagFilter(track = track, tagIds = tagIds.distinctTagKeys()))
                    }
                }

                FilterOperator.Equals -> when {
                    // Key equality reads an EnumValue first, otherwise the trimmed raw text. A
                    // blank key yields null rather than matching empty values.
                    row.columnId == FilterColumnId.Key -> {
                        val rawKey = when (val v = row.typedValue) {
                            is FilterValue.EnumValue -> v.value
                            else -> row.rawValue.trim()
                        }
                        if (rawKey.isBlank()) null else createStringFilter(track, listOf(rawKey))
                    }
                    else -> when (val v = row.typedValue) {
                    is FilterValue.TextValue -> EqualsNode(track = track, value = v.value)
                    is FilterValue.IntegerValue -> EqualsNode(track = track, value = v.value)
                    is FilterValue.NumberValue -> EqualsNode(track = track, value = v.value)
                    is FilterValue.NumberToleranceValue -> EqualsNode(track = track, value = v.target)
                        is FilterValue.EnumValue -> EqualsNode(track = track, value = v.value)
                    is FilterValue.DateValue -> EqualsNode(track = track, value = v.toLocalDate())
                    is FilterValue.DateRangeValue -> null
                    is FilterValue.RelativeDateValue -> null
                    is FilterValue.NumberAroundValue -> EqualsNode(track = track, value = v.target)
                    is FilterValue.NumberRangeValue -> null
                    // With no typed value, equality compares against the untrimmed raw text. Range
                    // and relative-date values have no single value and yield null.
                    null -> EqualsNode(track = track, value = row.rawValue)
                }
                }

                // Mirrors Equals, except that the Key column gets no special handling here.
                FilterOperator.NotEquals -> when (val v = row.typedValue) {
                    is FilterValue.TextValue -> NotEqualsNode(track = track, value = v.value)
                    is FilterValue.IntegerValue -> NotEqualsNode(track = track, value = v.value)
                    is FilterValue.NumberValue -> NotEqualsNode(track = track, value = v.value)
                    is FilterValue.NumberToleranceValue -> NotEqualsNode(track = track, value = v.target)
                    is FilterValue.EnumValue -> NotEqualsNode(track = track, value = v.value)
                    is FilterValue.DateValue -> NotEqualsNode(track = track, value = v.toLocalDate())
                    is FilterValue.DateRangeValue -> null
                    is FilterValue.RelativeDateValue -> null
                    is FilterValue.NumberAroundValue -> NotEqualsNode(track = track, value = v.target)
                    is FilterValue.NumberRangeValue -> null
                    null -> NotEqualsNode(track = track, value = row.rawValue)
                }

                // For the Key column, Matches widens one key to
                // MusicalKeyCompatibility.compatibleKeys; for other columns it is plain equality.
                FilterOperator.Matches -> when (val v = row.typedValue) {
                    is FilterValue.TextValue -> EqualsNode(track = track, value = v.value)
                    is FilterValue.EnumValue -> {
                        if (row.columnId == FilterColumnId.Key) {
                            createStringFilter(track, MusicalKeyCompatibility.compatibleKeys(v.value))
                        } else {
                            EqualsNode(track = track, value = v.value)
                        }
                    }
                    null -> {
                        // Raw key text is trimmed. A blank input, or one with no compatible keys,
                        // yields null so the row drops out instead of matching nothing.
                        if (row.columnId == FilterColumnId.Key) {
                            val raw = row.rawValue.trim()
                            if (raw.isBlank()) null else {
                                val keys = MusicalKeyCompatibility.compatibleKeys(raw)
                                if (keys.isEmpty()) null else createStringFilter(track, keys)
                            }
                        } else {
                            EqualsNode(track = track, value = row.rawValue)
                        }
                    }
                    else -> null
                }

                // The four ordering operators share one shape: numeric values compare directly,
                // tolerance and around values compare against their target only, dates compare as
                // LocalDate, and any other type yields null.
                FilterOperator.GreaterThan -> when (val v = row.typedValue) {
                    is FilterValue.NumberValue -> GreaterThanNode(track = track, value = v.value)
                    is FilterValue.IntegerValue -> GreaterThanNode(track = track, value = v.value)
                    is FilterValue.NumberToleranceValue -> GreaterThanNode(track = track, value = v.target)
                    is FilterValue.NumberAroundValue -> GreaterThanNode(track = track, value = v.target)
                    is FilterValue.DateValue -> GreaterThanNode(track = track, value = v.toLocalDate())
                    else -> null
                }

                FilterOperator.GreaterOrEqual -> when (val v = row.typedValue) {
                    is FilterValue.NumberValue -> GreaterOrEqualNode(track = track, value = v.value)
                    is FilterValue.IntegerValue -> GreaterOrEqualNode(track = track, value = v.value)
                    is FilterValue.NumberToleranceValue -> GreaterOrEqualNode(track = track, value = v.target)
                    is FilterValue.NumberAroundValue -> GreaterOrEqualNode(track = track, value = v.target)
                    is FilterValue.DateValue -> GreaterOrEqualNode(track = track, value = v.toLocalDate())
                    else -> null
                }

                FilterOperator.LessThan -> when (val v = row.typedValue) {
                    is FilterValue.NumberValue -> LessThanNode(track = track, value = v.value)
                    is FilterValue.IntegerValue -> LessThanNode(track = track, value = v.value)
                    is FilterValue.NumberToleranceValue -> LessThanNode(track = track, value = v.target)
                    is FilterValue.NumberAroundValue -> LessThanNode(track = track, value = v.target)
                    is FilterValue.DateValue -> LessThanNode(track = track, value = v.toLocalDate())
                    else -> null
                }

                FilterOperator.LessOrEqual -> when (val v = row.typedValue) {
                    is FilterValue.NumberValue -> LessOrEqualNode(track = track, value = v.value)
                    is FilterValue.IntegerValue -> LessOrEqualNode(track = track, value = v.value)
                    is FilterValue.NumberToleranceValue -> LessOrEqualNode(track = track, value = v.target)
                    is FilterValue.NumberAroundValue -> LessOrEqualNode(track = track, value = v.target)
                    is FilterValue.DateValue -> LessOrEqualNode(track = track, value = v.toLocalDate())
                    else -> null
                }

                // The date-only operators accept only DateValue; On and NotOn are exact-day
                // equality and inequality.
                FilterOperator.On -> when (val v = row.typedValue) {
                    is FilterValue.DateValue -> EqualsNode(track = track, value = v.toLocalDate())
                    else -> null
                }

                FilterOperator.NotOn -> when (val v = row.typedValue) {
                    is FilterValue.DateValue -> NotEqualsNode(track = track, value = v.toLocalDate())
                    else -> null
                }

                // Before and After are strict; the OnOr variants include the given day.
                FilterOperator.Before -> when (val v = row.typedValue) {
                    is FilterValue.DateValue -> LessThanNode(track = track, value = v.toLocalDate())
                    else -> null
                }

                FilterOperator.OnOrBefore -> when (val v = row.typedValue) {
                    is FilterValue.DateValue -> LessOrEqualNode(track = track, value = v.toLocalDate())
                    else -> null
                }

                FilterOperator.After -> when (val v = row.typedValue) {
                    is FilterValue.DateValue -> GreaterThanNode(track = track, value = v.toLocalDate())
                    else -> null
                }

                FilterOperator.OnOrAfter -> when (val v = row.typedValue) {
                    is FilterValue.DateValue -> GreaterOrEqualNode(track = track, value = v.toLocalDate())
                    else -> null
                }
            }
        } catch (e: Exception) {
            // The message carries only the exception message; the row then yields null.
            logger.debug("FilterNodeConverter") { "createCriterionNode error: ${e.message}" }
            null
        }
    }

    /**
     * LocalDate's constructor throws on an impossible date such as day 31 in a 30-day month; the
     * try in createNode catches it.
     */
    private fun FilterValue.DateValue.toLocalDate(): LocalDate = LocalDate(year, month, day)

    /**
     * Subtracts the amount from today's date in the system default time zone. Example: amount 2
     * with Week, on a date 14 days after some day D, gives D. Month and Year use calendar
     * arithmetic.
     */
    private fun resolveRelativeDate(value: FilterValue.RelativeDateValue): LocalDate {
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        return when (value.unit) {
            RelativeDateUnit.Day -> today.minus(value.amount, DateTimeUnit.DAY)
            RelativeDateUnit.Week -> today.minus(value.amount, DateTimeUnit.WEEK)
            RelativeDateUnit.Month -> today.minus(value.amount, DateTimeUnit.MONTH)
            RelativeDateUnit.Year -> today.minus(value.amount, DateTimeUnit.YEAR)
        }
    }

    companion object {
        /**
         * The key joins the source type, source id and tag id with colons, so equal tag ids from
         * different sources stay distinct.
         */
        private fun tagKey(tag: Tag): String = "${tag.source.source.type}:${tag.source.source.id}:${tag.source.id}"

        /**
         * Expands each tag to all tags of its link group and returns the
         * distinct tag keys.
         */
        private fun List<Tag>.distinctTagKeys(): List<String> {
            // Each grouped tag pulls in every tag from this same list that shares its linkGroupId,
            // so one group can be added several times; the dedup step below removes the repeats.
            val expanded = buildList {
                for (tag in this@distinctTagKeys) {
                    val groupId = tag.linkGroupId
                    if (groupId == null) {
                        this@buildList.add(tag)
                    } else {
                        // The lookup covers only the tags passed in, not tags outside this list.
                        val pair = this@distinctTagKeys.filter { it.linkGroupId == groupId }
                        addAll(pair)
                    }
                }
            }

            // HashSet.add returns false for a key already seen, so filter keeps only each key's
            // first occurrence. Example: [A(g1), B(g1)] expands to [A, B, A, B] and dedups to [A,
            // B].
            val seen = HashSet<String>()
            val deduped = expanded.filter { tag ->
                seen.add(tagKey(tag))
            }
            // Keys are recomputed from the deduplicated tags and keep first-seen order.
            return deduped.map { tagKey(it) }
        }
    }
}
