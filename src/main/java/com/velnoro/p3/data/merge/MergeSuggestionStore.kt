package com.velnoro.p3.data.merge

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import com.velnoro.p3.data.library.OffsetPagingSource
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.domain.merge.MergeRepository
import com.velnoro.p3.domain.merge.MergeRuleSource
import com.velnoro.p3.domain.merge.MergeSuggestion
import com.velnoro.p3.domain.merge.ScanResult
import com.velnoro.p3.domain.merge.SuggestionRepository
import com.velnoro.p3.domain.merge.TrackFingerprints
import com.velnoro.p3.domain.merge.TrackSimilarityScorer
import java.sql.ResultSet
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow

/**
 * The library's possible duplicates, kept in the library database beside the tracks (table
 * merge_suggestions, made here), and the scan that finds them: tracks whose titles begin alike are
 * compared by [TrackSimilarityScorer], and each pair scoring [MIN_SCORE] or more is suggested once.
 * A pair the user dismissed or kept separate keeps that answer through later scans.
 */
class MergeSuggestionStore(private val db: LibraryDatabase) : SuggestionRepository, MergeRuleSource, MergeRepository {
    private val pagingSources = CopyOnWriteArrayList<PagingSource<*, *>>()

    init {
        db.executeScript(SCHEMA)
    }

    override fun <T : Any> suggestions(map: suspend (List<MergeSuggestion>) -> List<T>): Flow<PagingData<T>> =
        Pager(PagingConfig(pageSize = PAGE_SIZE, enablePlaceholders = false)) {
            OffsetPagingSource({ offset, limit -> runCatching { map(db.io { pending("LIMIT ? OFFSET ?", limit, offset) }) } })
                .also { source -> pagingSources += source; source.registerInvalidatedCallback { pagingSources -= source } }
        }.flow

    override fun observePendingCount(): Flow<Int> = observeCount("")

    override fun observeAutoMergeableCount(threshold: Double): Flow<Int> = observeCount("AND s.score >= ?", threshold)

    override fun observePendingCountInRange(lo: Double, hi: Double): Flow<Int> =
        observeCount("AND s.score >= ? AND s.score < ?", lo, hi)

    override fun observePendingCountForTrack(trackId: Long): Flow<Int> =
        observeCount("AND (s.track_a_id = ? OR s.track_b_id = ?)", trackId, trackId)

    override fun observePendingCountForSourceTypes(sourceTypes: List<String>): Flow<Int> =
        observeCount(
            "AND EXISTS (SELECT 1 FROM source_tracks st JOIN source_instances si ON si.id = st.source_id " +
                "WHERE st.track_id IN (s.track_a_id, s.track_b_id) AND si.type IN (${sourceTypes.joinToString { "?" }}))",
            *sourceTypes.toTypedArray(),
        )

    override suspend fun getPendingSuggestions(limit: Int): List<MergeSuggestion> = db.io { pending("LIMIT ?", limit) }

    override suspend fun findPendingSuggestionById(id: Long): MergeSuggestion? = db.io {
        db.queryOne("$SELECT_PENDING AND s.id = ?", id, map = ::toSuggestion)
    }

    override suspend fun dismissSuggestion(id: Long, now: Long) = setStatus(id, DISMISSED, now)

    override suspend fun restoreSuggestion(id: Long, now: Long) = setStatus(id, PENDING, now)

    override suspend fun keepSuggestionSeparate(id: Long, now: Long) = setStatus(id, KEPT_SEPARATE, now)

    override fun refresh() {
        // A pending pair whose tracks are now one library track (one merged into the other, or
        // both into a third) is settled, so splitting them again doesn't bring it back.
        // Only a settled pair changes the table: a refresh that settles none tells no observer of
        // it, since those (the review among them) refresh on its changes.
        val settled = db.execute(
            "UPDATE merge_suggestions SET status = ? WHERE status = ? AND " +
                "(SELECT COALESCE(merged_into_id, id) FROM tracks WHERE id = track_a_id) = " +
                "(SELECT COALESCE(merged_into_id, id) FROM tracks WHERE id = track_b_id)",
            MERGED, PENDING,
        )
        if (settled > 0) db.invalidate(MERGE_SUGGESTIONS)
        pagingSources.forEach { it.invalidate() }
    }

    /** The pairs the user kept separate, both ways round. */
    suspend fun keptSeparatePairs(): Set<Pair<Long, Long>> = db.io {
        db.query("SELECT track_a_id, track_b_id FROM merge_suggestions WHERE status = ?", KEPT_SEPARATE) {
            it.getLong(1) to it.getLong(2)
        }.flatMap { listOf(it, it.second to it.first) }.toSet()
    }

    override suspend fun scan(onProgress: (Float) -> Unit): ScanResult = db.io {
        val tracks = db.trackDao.getLibraryTracks().map { track ->
            track.id to TrackFingerprints.fingerprintOf(track.title, track.artists.lines().filter(String::isNotBlank), track.durationSeconds)
        }.filter { it.second.title.isNotEmpty() }
        // Only tracks whose titles share their first letters are compared, so a scan of a large
        // library stays quick.
        val blocks = tracks.groupBy { it.second.title.take(BLOCK_PREFIX) }.values.filter { it.size > 1 }
        var added = 0
        blocks.forEachIndexed { index, block ->
            for (i in block.indices) for (j in i + 1 until block.size) {
                val score = TrackSimilarityScorer.score(block[i].second, block[j].second).similarity()
                if (score < MIN_SCORE) continue
                val (a, b) = minOf(block[i].first, block[j].first) to maxOf(block[i].first, block[j].first)
                added += db.execute(
                    "INSERT OR IGNORE INTO merge_suggestions (track_a_id, track_b_id, score, status, updated_at) VALUES (?, ?, ?, ?, ?)",
                    a, b, score, PENDING, System.currentTimeMillis(),
                )
            }
            onProgress((index + 1).toFloat() / blocks.size)
        }
        refresh()
        if (added > 0) changed()
        ScanResult(newSuggestions = added, autoMergeable = countPending("AND s.score >= ?", AUTO_MERGE_SCORE))
    }

    private suspend fun setStatus(id: Long, status: String, now: Long) {
        db.io { db.execute("UPDATE merge_suggestions SET status = ?, updated_at = ? WHERE id = ?", status, now, id) }
        changed()
    }

    private fun pending(page: String, vararg args: Any?): List<MergeSuggestion> =
        db.query("$SELECT_PENDING ORDER BY s.score DESC, s.id $page", *args, map = ::toSuggestion)

    private fun countPending(condition: String, vararg args: Any?): Int =
        db.queryLong("SELECT COUNT(*) FROM ($SELECT_PENDING $condition)", *args).toInt()

    private fun observeCount(condition: String, vararg args: Any?): Flow<Int> =
        db.observe(MERGE_SUGGESTIONS, LibrarySchema.TRACKS, LibrarySchema.SOURCE_TRACKS) { countPending(condition, *args) }

    private fun changed() {
        db.invalidate(MERGE_SUGGESTIONS)
        pagingSources.forEach { it.invalidate() }
    }

    private fun toSuggestion(row: ResultSet) =
        MergeSuggestion(suggestionId = row.getLong(1), trackAId = row.getLong(2), trackBId = row.getLong(3), score = row.getDouble(4))

    companion object {
        const val MERGE_SUGGESTIONS = "merge_suggestions"
        const val MIN_SCORE = 0.5
        const val AUTO_MERGE_SCORE = 0.9
        private const val PAGE_SIZE = 50
        private const val BLOCK_PREFIX = 3
        private const val PENDING = "Pending"
        private const val DISMISSED = "Dismissed"
        private const val KEPT_SEPARATE = "KeptSeparate"
        private const val MERGED = "Merged"

        /** Pending pairs whose tracks are both still in the library on their own. */
        private const val SELECT_PENDING =
            "SELECT s.id, s.track_a_id, s.track_b_id, s.score FROM merge_suggestions s " +
                "JOIN tracks a ON a.id = s.track_a_id JOIN tracks b ON b.id = s.track_b_id " +
                "WHERE s.status = 'Pending' AND a.merged_into_id IS NULL AND b.merged_into_id IS NULL"

        private const val SCHEMA = """
            CREATE TABLE IF NOT EXISTS merge_suggestions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                track_a_id INTEGER NOT NULL REFERENCES tracks(id) ON DELETE CASCADE,
                track_b_id INTEGER NOT NULL REFERENCES tracks(id) ON DELETE CASCADE,
                score REAL NOT NULL,
                status TEXT NOT NULL DEFAULT 'Pending',
                updated_at INTEGER NOT NULL DEFAULT 0,
                UNIQUE (track_a_id, track_b_id)
            );
            CREATE INDEX IF NOT EXISTS index_merge_suggestions_status ON merge_suggestions(status)
        """
    }
}
