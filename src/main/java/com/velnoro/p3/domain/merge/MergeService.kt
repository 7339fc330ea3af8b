package com.velnoro.p3.domain.merge

/** Combining lists, and remembering which lists the user wants kept apart, by list key. */
interface MergeService {
    /** Records that these lists, once combined, were merged and detached: they are not suggested for combining again. */
    suspend fun mergeKeys(keys: List<String>)

    /** Takes back [keepSeparate] for these lists (Keep separate undone): they may be suggested for combining again. */
    suspend fun merge(lists: List<String>)

    /** Records that these lists are not to be suggested for combining again. */
    suspend fun keepSeparate(keys: List<String>)

    /** The pairs of list keys that were kept separate. */
    suspend fun keptSeparatePairs(): Set<Pair<String, String>>

    /** Hands the kept-separate pairs stored on this machine to the account again. */
    suspend fun replayKeptSeparate()
}
