package com.velnoro.p3.platform.rekordbox

import kotlin.time.Instant

/** A copy of Rekordbox's library databases, taken at [createdAtMillis], kept in the folder [path]. */
data class RekordboxBackup(
    val name: String,
    val createdAtMillis: Instant,
    val path: String,
)
