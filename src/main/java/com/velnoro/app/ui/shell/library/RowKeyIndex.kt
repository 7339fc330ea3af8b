package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Track
import com.velnoro.player.ui.components.PagingKeys

/**
 * Playlist row index for the window [start, start + rows.size) of a paged list.
 *
 * A null row gets the key "placeholder_<index>", the first occurrence of a row key
 * keeps it, and later duplicates become "<key>#dup<index>". [keys] holds the raw
 * row keys, so [containsAllKeys] is a set containment test.
 */
class RowKeyIndex(private val start: Int, private val rows: List<LibraryItem>) {

    private val keys: Set<String> = rows.mapTo(HashSet(rows.size)) { it.rowKey }

    private val keyLookup =
        run {
            // Counts how often each row key has been seen so far.
            val occurrences = HashMap<String, Int>(rows.size)
            PagingKeys(
                start,
                rows.mapIndexed { i, k ->
                    val pos = start + i
                    if (k == null) {
                        "placeholder_$pos"
                    } else {
                        val count = occurrences.getOrPut(k.rowKey) { 0 }
                        occurrences[k.rowKey] = count + 1
                        // The first occurrence keeps the bare key and later ones get a position
                        // suffix, so keys stay unique. For example, start 10 with keys a, b, a
                        // gives a, b, a#dup12.
                        if (count == 0) k.rowKey else "${k.rowKey}#dup$pos"
                    }
                },
            )
        }

    fun getRow(index: Int): LibraryItem? {
        // Callers pass absolute list positions, and the window begins at start. Positions outside
        // the window return null.
        val local = index - start
        return rows.getOrNull(local)
    }

    fun getKey(index: Int): String? {
        val local = index - start
        // Positions outside the window return null without asking keyLookup.
        return if (local in rows.indices) keyLookup.getKeyAt(index) else null
    }

    fun containsAllKeys(keyOf: (Int) -> String?): Boolean {
        for (local in rows.indices) {
            val expected = keyOf(start + local)
            // This checks membership only, not order or count. A null or unknown key at any
            // position fails the whole check.
            if (expected !in keys) return false
        }
        return true
    }

    companion object {

        /**
         * Builds an index whose rows are [rows] reordered to follow [rowKeys].
         * Returns null when the sizes differ, two rows share a playlist identity,
         * or a playlist row has no matching row.
         */
        fun create(start: Int, rows: List<LibraryItem>, rowKeys: List<Track>): RowKeyIndex? {
            // A size mismatch means the rows cannot be a permutation of rowKeys.
            if (rowKeys.size != rows.size) return null
            val indexedRowKeys = LinkedHashMap<Triple<String, String, Int>?, LibraryItem>(rows.size)
            for (row in rows) {
                // Every row without a playlistRow maps to the same null key. Two such rows
                // collide, which shrinks the map and makes the size check below fail.
                indexedRowKeys[row.playlistRow?.id()] = row
            }
            if (indexedRowKeys.size != rows.size) return null
            val matchedRows = ArrayList<LibraryItem>(rowKeys.size)
            for (pid in rowKeys) {
                // The rows are reordered to follow rowKeys. Any unmatched identity rejects the
                // whole index.
                matchedRows += (indexedRowKeys[pid.id()] ?: return null)
            }
            return RowKeyIndex(start, matchedRows)
        }

        // Identity of a playlist row: playlist id, track id at source and position.
        private fun Track.id(): Triple<String, String, Int> =
            Triple(playlist.id, entry.trackIdAtSource, entry.position)
    }
}
