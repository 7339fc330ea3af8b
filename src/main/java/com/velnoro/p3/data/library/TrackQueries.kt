package com.velnoro.p3.data.library

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.ContainsNode
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.FilterQuery
import com.velnoro.p3.domain.filtering.LogicalOperator
import com.velnoro.p3.domain.filtering.SqlCondition
import com.velnoro.p3.domain.filtering.toSql

/**
 * Runs filter trees over the library's tracks (merged-away tracks left out), or over one list's
 * entries. A field of the tree becomes a column of the track as [column] names it; a field this
 * store does not keep reads as empty, so a condition on it keeps no track.
 */
internal class TrackQueries(private val db: LibraryDatabase) {
    /** One row a query finds: the track, its place in the list (or in the library) and its length. */
    data class Row(val trackId: Long, val position: Int, val durationSeconds: Long)

    /** The rows [node] keeps within [scope] whose text holds [search], in [order]; inside the list [tagId] when given. */
    fun rows(
        node: FilterNode,
        scope: TrackVisibilityScope,
        search: String = "",
        order: List<Pair<String, Boolean>> = FilterQuery().order,
        tagId: Long? = null,
        limit: Int? = null,
        offset: Int = 0,
    ): List<Row> {
        val orderColumn = if (tagId != null) "e.position" else "t.id"
        val fieldColumn = { field: String -> if (field == FilterQuery.ORDER) orderColumn else column(field) }
        val conditions = listOf(node.toSql(fieldColumn), visibility(scope)) + listOfNotNull(searchCondition(search, listOf("title", "artist", "album"))?.let { it.toSql(fieldColumn) })
        val from = if (tagId != null) {
            "FROM tag_entries e JOIN tracks t ON t.id = e.track_id WHERE e.tag_id = ? AND t.merged_into_id IS NULL"
        } else {
            "FROM tracks t WHERE t.merged_into_id IS NULL"
        }
        val sql = StringBuilder("SELECT t.id, ${if (tagId != null) "e.position" else "0"}, COALESCE(t.duration_seconds, 0) $from")
        conditions.forEach { sql.append(" AND (").append(it.sql).append(')') }
        sql.append(" ORDER BY ").append(order.joinToString { (field, ascending) -> fieldColumn(field) + if (ascending) " ASC" else " DESC" })
        val args = listOfNotNull(tagId) + conditions.flatMap { it.args }
        if (limit != null) sql.append(" LIMIT ? OFFSET ?")
        val paging = if (limit != null) listOf(limit, offset) else emptyList()
        return db.query(sql.toString(), *(args + paging).toTypedArray()) { Row(it.getLong(1), it.getInt(2), it.getLong(3)) }
    }

    fun trackIds(node: FilterNode, scope: TrackVisibilityScope = TrackVisibilityScope.Visible): List<Long> =
        rows(node, scope).map { it.trackId }

    fun trackIds(query: FilterQuery, limit: Int? = null, offset: Int = 0): List<Long> =
        rows(query.filter, query.scope, query.search, query.order, limit = limit, offset = offset).map { it.trackId }

    fun count(node: FilterNode, scope: TrackVisibilityScope = TrackVisibilityScope.Visible): Int {
        val condition = node.toSql(::column)
        val visible = visibility(scope)
        return db.queryLong(
            "SELECT COUNT(*) FROM tracks t WHERE t.merged_into_id IS NULL AND (${condition.sql}) AND (${visible.sql})",
            *condition.args.toTypedArray(),
        ).toInt()
    }

    private fun visibility(scope: TrackVisibilityScope): SqlCondition = when (scope) {
        TrackVisibilityScope.Visible -> SqlCondition("t.hidden = 0", emptyList())
        TrackVisibilityScope.Hidden -> SqlCondition("t.hidden = 1", emptyList())
        TrackVisibilityScope.All -> SqlCondition("1 = 1", emptyList())
    }

    companion object {
        /** "[text] is in one of [fields]"; null for blank text. */
        fun searchCondition(text: String, fields: List<String>): FilterNode? =
            text.trim().takeIf { it.isNotEmpty() }?.let { t -> AndFilter(fields.map { ContainsNode(it, t) }, LogicalOperator.Or) }

        /** The list keys ("<source type>:<source id>:<list id>") of the track's lists, joined by commas. */
        private const val TAG_KEYS = "(SELECT group_concat(ls.type || ':' || g.source_id || ':' || g.id_at_source, ',') " +
            "FROM tag_entries le JOIN tags g ON g.id = le.tag_id JOIN source_instances ls ON ls.id = g.source_id WHERE le.track_id = t.id)"

        /** The source keys (SourceKeys) of the track's sources (its merged-in copies' too), joined by commas: a music server's by its type and its own. */
        private const val SOURCE_KEYS = "(SELECT group_concat(DISTINCT ss.type || CASE WHEN ss.type = 'OpenSubsonic' THEN ',OpenSubsonic:' || ss.id ELSE '' END) FROM source_tracks st " +
            "JOIN tracks m ON m.id = st.track_id JOIN source_instances ss ON ss.id = st.source_id WHERE m.id = t.id OR m.merged_into_id = t.id)"

        /** The SQL of a track field, by its name in the filter tree (case and separators ignored). */
        fun column(field: String): String = when (field.lowercase().filter(Char::isLetterOrDigit)) {
            "trackid", "id" -> "t.id"
            "title", "name", "track" -> "t.title"
            "artist", "artists" -> "t.artists"
            "album", "albumtitle" -> "t.album"
            "genre", "genres" -> "t.genres"
            "bpm", "tempo" -> "t.bpm"
            "key", "musicalkey" -> "t.musical_key"
            "duration", "durationseconds", "length", "time" -> "t.duration_seconds"
            "rating", "starrating", "stars" -> "t.star_rating"
            "color", "colour", "colorid", "trackcolor" -> "t.color_id"
            "label", "recordlabel" -> "t.label"
            "comment", "comments" -> "t.comments"
            "releasedate", "released", "release" -> "t.release_date"
            "year", "releaseyear" -> "CAST(substr(t.release_date, 1, 4) AS INTEGER)"
            "dateadded", "addedat", "added", "createdat" -> "date(t.added_at / 1000, 'unixepoch')"
            "hidden" -> "t.hidden"
            "tag", "tags", "playlist", "playlists", "list", "lists", "tagid", "tagids", "tagorplaylist" -> TAG_KEYS
            "source", "sources", "sourcetype", "platform", "platforms" -> SOURCE_KEYS
            else -> "NULL"
        }
    }
}
