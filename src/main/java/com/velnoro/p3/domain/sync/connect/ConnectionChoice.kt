package com.velnoro.p3.domain.sync.connect

/**
 * What to do when a newly connected account or library meets the data that an earlier one of the
 * same source left in the library: keep both, merge the new into it, replace it, keep the existing
 * data as it is (no sync now), or cancel the connect.
 */
enum class ConnectionChoice {
    KEEP_BOTH,
    MERGE,
    REPLACE,
    KeepExisting,
    Cancel,
}
