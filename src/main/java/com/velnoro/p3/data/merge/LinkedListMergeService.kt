package com.velnoro.p3.data.merge

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.merge.MergeService

/**
 * Combines lists through the store's link groups, and keeps the pairs of lists the user wants kept
 * apart in the library database (table kept_separate_lists, made here), so a restored library keeps
 * them too.
 */
class LinkedListMergeService(
    private val db: LibraryDatabase,
    private val tagRepository: TagRepository,
) : MergeService {
    init {
        db.executeScript(
            """
            CREATE TABLE IF NOT EXISTS kept_separate_lists (
                key_a TEXT NOT NULL,
                key_b TEXT NOT NULL,
                PRIMARY KEY (key_a, key_b)
            )
            """,
        )
    }

    /** Lists that were combined and are detached again stay out of the combine suggestions (they are not linked again). */
    override suspend fun mergeKeys(keys: List<String>) = keepSeparate(keys)

    override suspend fun keepSeparate(keys: List<String>) = db.io {
        db.transaction {
            for (a in keys) for (b in keys) if (a < b) {
                db.execute("INSERT OR IGNORE INTO kept_separate_lists (key_a, key_b) VALUES (?, ?)", a, b)
            }
        }
    }

    override suspend fun merge(lists: List<String>) = db.io {
        db.transaction { for (a in lists) for (b in lists) if (a < b) db.execute("DELETE FROM kept_separate_lists WHERE key_a = ? AND key_b = ?", a, b) }
    }

    override suspend fun keptSeparatePairs(): Set<Pair<String, String>> = db.io {
        db.query("SELECT key_a, key_b FROM kept_separate_lists") { it.getString(1) to it.getString(2) }.toSet()
    }

    /** The pairs live in the library database on this machine and no account keeps them, so there is nothing to hand on. */
    override suspend fun replayKeptSeparate() = Unit
}
