package com.velnoro.p3.data.room.daos

/** Where a captured track was found: one row per capture, read by [TrackDao.observeCaptureProvenance]. */
data class TrackCaptureProvenanceRow(
    val trackId: Long,
    val provider: String,
    val sourceUrl: String?,
    val authorHandle: String?,
    val capturedAtMs: Long?,
)
