package com.velnoro.p3.domain.filtering

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.sort.SortDirection
import com.velnoro.p3.domain.sort.SortState
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class FilterQueryTest {
    private fun withTracks(block: (LibraryDatabase) -> Unit) {
        val db = LibraryDatabase(File(Files.createTempDirectory("filter").toFile(), "t.db"))
        db.executeScript("CREATE TABLE t (trackId INTEGER, title TEXT, bpm REAL, position INTEGER, tags TEXT)")
        listOf(
            arrayOf<Any?>(1, "Love me", 128.0, 3, "a,b"),
            arrayOf<Any?>(2, "100% Love", 90.0, 1, "a"),
            arrayOf<Any?>(3, "Other", 128.0, 2, null),
            arrayOf<Any?>(4, "lovely_day", 140.0, 4, "b,c"),
        ).forEach { db.execute("INSERT INTO t VALUES (?, ?, ?, ?, ?)", *it) }
        db.use(block)
    }

    private fun LibraryDatabase.ids(query: FilterQuery): List<Long> {
        val where = query.filter.toSql { field -> if (field == FilterQuery.ORDER) "position" else field }
        val order = query.order.joinToString { (field, asc) -> (if (field == FilterQuery.ORDER) "position" else field) + if (asc) " ASC" else " DESC" }
        return query("SELECT trackId FROM t WHERE ${where.sql} ORDER BY $order", *where.args.toTypedArray()) { it.getLong(1) }
    }

    @Test
    fun theFilterTreeBecomesTheQueryThatTheStoreRuns() = withTracks { db ->
        // As the filter bar builds it: (bpm >= 120 and title holds "love") or not in both lists,
        // with a row that shows hidden tracks too.
        val tree = AndFilter(
            listOf(
                AndFilter(listOf(GreaterOrEqualNode("bpm", 120), ContainsNode("title", "love")), LogicalOperator.And),
                NotFilter(AllTagsFilter(track = "tags", tagIds = listOf("a", "b"))),
                EqualsNode("hidden", TrackShowFilterValue.All.value),
            ),
            LogicalOperator.Or,
        )
        val query = resolveFilterQuery(FilterQuery(tree, null, SortDirection.NONE))

        assertEquals(TrackVisibilityScope.All, query.scope)
        // Track 3 is in no list, so it is "not in both" too: a condition on an empty field is false.
        assertEquals(listOf(2L, 3L, 1L, 4L), db.ids(query))
        assertEquals(listOf(1L, 4L), db.ids(query.copy(filter = (query.filter as AndFilter).children.first())))
        assertEquals(listOf(1L, 4L), db.ids(query.copy(filter = AndFilter(listOf(ContainsNode("title", "love"), AnyTagFilter(track = "tags", tagIds = listOf("b")))))))
        // LIKE wildcards in the text are matched as text.
        assertEquals(listOf(2L), db.ids(FilterQuery(ContainsNode("title", "100%"))))
        assertEquals(listOf(4L), db.ids(FilterQuery(ContainsNode("title", "y_d"))))
        assertEquals(listOf(2L, 3L, 1L, 4L), db.ids(FilterQuery(TrackIdFilter("trackId", emptyList<Long>()).let { NotFilter(it) })))
    }

    @Test
    fun sortOrderTakesTheFieldThenTheListOrderThenTheTrack() = withTracks { db ->
        assertEquals(listOf(4L, 3L, 1L, 2L), db.ids(FilterQuery(AndFilter(emptyList()), "bpm", SortDirection.DESCENDING)))
        assertEquals(listOf(2L, 3L, 1L, 4L), db.ids(FilterQuery(AndFilter(emptyList()), "bpm", ascending = true)))
        // No direction, or the "order" key, keep the list's own order.
        assertEquals(listOf(2L, 3L, 1L, 4L), db.ids(FilterQuery(AndFilter(emptyList()), "title", SortDirection.NONE)))
        assertEquals(listOf(4L, 1L, 3L, 2L), db.ids(FilterQuery(AndFilter(emptyList()), FilterQuery.ORDER, SortDirection.DESCENDING)))
        // A header click sorts a new column ascending, then descending, then not at all.
        val clicks = generateSequence(SortState()) { it.toggle("bpm") }.take(4).toList()
        assertEquals(listOf(SortDirection.NONE, SortDirection.ASCENDING, SortDirection.DESCENDING, SortDirection.NONE), clicks.map { it.direction })
        assertEquals(SortState("title", SortDirection.ASCENDING), clicks[2].toggle("title"))
    }
}
