package com.velnoro.p3.domain.filtering

import kotlinx.datetime.LocalDate

/**
 * A condition on tracks, as a tree: the leaves compare one track field ([track] names the field,
 * such as "title" or "bpm") and [AndFilter] and [NotFilter] combine them. [toSql] turns a tree
 * into the WHERE condition that the store runs.
 */
sealed class FilterNode

enum class LogicalOperator {
    And,
    Or,
    ;

    companion object {
        val AND get() = And
        val OR get() = Or
    }
}

/** Its children joined by [operator]; with no children, And keeps every track and Or none. */
data class AndFilter(val children: List<FilterNode>, val operator: LogicalOperator = LogicalOperator.And) : FilterNode() {
    val filters: List<FilterNode> get() = children
}

typealias CompoundFilterNode = AndFilter

data class NotFilter(val child: FilterNode) : FilterNode()

data class EqualsNode(val track: String, val value: Any?) : FilterNode()

data class NotEqualsNode(val track: String, val value: Any?) : FilterNode()

/** The field holds [value] as text, ignoring case. */
data class ContainsNode(val track: String, val value: String) : FilterNode()

data class GreaterThanNode(val track: String, val value: Any) : FilterNode()

data class GreaterOrEqualNode(val track: String, val value: Any) : FilterNode()

data class LessThanNode(val track: String, val value: Any) : FilterNode()

data class LessOrEqualNode(val track: String, val value: Any) : FilterNode()

/** [min] to [max], both included. */
data class RangeNode(val track: String, val min: Number, val max: Number) : FilterNode()

data class DateBetweenNode(val track: String, val start: LocalDate, val endInclusive: LocalDate) : FilterNode()

data class NullNode(val track: String) : FilterNode()

data class NotNullNode(val track: String) : FilterNode()

data class NotInListNode(val track: String, val values: List<Any>) : FilterNode()

/** The field is one of [tagIds] (here: ids of tracks or sources, not only of lists). */
data class TrackIdFilter<T : Any>(val track: String, val tagIds: List<T>) : FilterNode()

/** The track is in every list of [tags] (list keys, see TagKeys). */
data class AllTagsFilter(val track: String, val tags: List<String>) : FilterNode() {
    companion object {
        operator fun invoke(track: String, tagIds: List<String>): AllTagsFilter = AllTagsFilter(track, tags = tagIds)
    }
}

/** The track is in at least one list of [tags]. */
data class AnyTagFilter(val track: String, val tags: List<String>) : FilterNode() {
    companion object {
        operator fun invoke(track: String, tagIds: List<String>): AnyTagFilter = AnyTagFilter(track, tags = tagIds)
    }
}

/** Which tracks a filter shows: an [EqualsNode] with one of these values sets the visibility scope (see FilterContexts). */
enum class TrackShowFilterValue(val value: String) {
    VisibleOnly("tracks:visible"),
    HiddenOnly("tracks:hidden"),
    All("tracks:all"),
}

/** A WHERE condition with its parameters, in order. */
data class SqlCondition(val sql: String, val args: List<Any?>)

/**
 * The SQL condition for this tree. [column] gives the SQL expression of a field; for list fields
 * (those of [AllTagsFilter] and [AnyTagFilter]) it must give the track's list keys joined by
 * commas. Values always go in as parameters; dates as ISO text and booleans as 1 or 0. A condition
 * on an empty field (NULL) counts as false, so its negation keeps the track.
 */
fun FilterNode.toSql(column: (field: String) -> String): SqlCondition {
    fun arg(value: Any?): Any? = when (value) {
        is LocalDate -> value.toString()
        is Boolean -> if (value) 1 else 0
        else -> value
    }
    fun list(values: List<Any?>, empty: String, build: (String) -> String) =
        if (values.isEmpty()) SqlCondition(empty, emptyList())
        else SqlCondition(build(values.joinToString(", ") { "?" }), values.map(::arg))
    fun tags(field: String, keys: List<String>, joiner: String, empty: String): SqlCondition =
        if (keys.isEmpty()) SqlCondition(empty, emptyList())
        else SqlCondition(
            keys.joinToString(joiner, "(", ")") { "(',' || ${column(field)} || ',') LIKE ? ESCAPE '\\'" },
            keys.map { "%," + it.escapeLike() + ",%" },
        )
    return when (this) {
        is AndFilter -> {
            val parts = children.map { it.toSql(column) }
            val joiner = if (operator == LogicalOperator.And) " AND " else " OR "
            if (parts.isEmpty()) SqlCondition(if (operator == LogicalOperator.And) "1 = 1" else "1 = 0", emptyList())
            else SqlCondition(parts.joinToString(joiner, "(", ")") { it.sql }, parts.flatMap { it.args })
        }
        is NotFilter -> child.toSql(column).let { SqlCondition("NOT COALESCE((${it.sql}), 0)", it.args) }
        is EqualsNode ->
            if (value == null) SqlCondition("${column(track)} IS NULL", emptyList())
            else SqlCondition("${column(track)} = ?", listOf(arg(value)))
        is NotEqualsNode ->
            if (value == null) SqlCondition("${column(track)} IS NOT NULL", emptyList())
            else SqlCondition("(${column(track)} IS NULL OR ${column(track)} <> ?)", listOf(arg(value)))
        is ContainsNode -> SqlCondition("${column(track)} LIKE ? ESCAPE '\\'", listOf("%" + value.escapeLike() + "%"))
        is GreaterThanNode -> SqlCondition("${column(track)} > ?", listOf(arg(value)))
        is GreaterOrEqualNode -> SqlCondition("${column(track)} >= ?", listOf(arg(value)))
        is LessThanNode -> SqlCondition("${column(track)} < ?", listOf(arg(value)))
        is LessOrEqualNode -> SqlCondition("${column(track)} <= ?", listOf(arg(value)))
        is RangeNode -> SqlCondition("${column(track)} BETWEEN ? AND ?", listOf(min, max))
        is DateBetweenNode -> SqlCondition("${column(track)} BETWEEN ? AND ?", listOf(arg(start), arg(endInclusive)))
        is NullNode -> SqlCondition("${column(track)} IS NULL", emptyList())
        is NotNullNode -> SqlCondition("${column(track)} IS NOT NULL", emptyList())
        is NotInListNode -> list(values, "1 = 1") { "(${column(track)} IS NULL OR ${column(track)} NOT IN ($it))" }
        is TrackIdFilter<*> -> list(tagIds, "1 = 0") { "${column(track)} IN ($it)" }
        is AllTagsFilter -> tags(track, this.tags, " AND ", "1 = 1")
        is AnyTagFilter -> tags(track, this.tags, " OR ", "1 = 0")
    }
}

private fun String.escapeLike(): String = replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
