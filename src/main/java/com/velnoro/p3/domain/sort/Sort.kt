package com.velnoro.p3.domain.sort

/** NONE keeps the list's own order (MANUAL), as the user arranged it. */
enum class SortDirection {
    NONE,
    ASCENDING,
    DESCENDING,
    ;

    companion object {
        val MANUAL get() = NONE
    }
}

/** The sort of a table: the field [key] in [direction]; no key or NONE keeps the list's own order. */
data class SortState(val key: String? = null, val direction: SortDirection = SortDirection.NONE) {
    val column: String? get() = key
    val field: String? get() = key
    val ascending: Boolean get() = direction != SortDirection.DESCENDING

    @JvmName("directionOf")
    fun getDirection(): SortDirection = direction

    fun withDirection(direction: SortDirection): SortState = copy(direction = direction)

    /** A header click on [column]: a new column sorts ascending, then descending, then not at all. */
    fun toggle(column: String): SortState = when {
        key != column || direction == SortDirection.NONE -> SortState(column, SortDirection.ASCENDING)
        direction == SortDirection.ASCENDING -> copy(direction = SortDirection.DESCENDING)
        else -> SortState()
    }

    companion object {
        operator fun invoke(column: String?, direction: SortDirection): SortState = SortState(key = column, direction = direction)
    }
}
