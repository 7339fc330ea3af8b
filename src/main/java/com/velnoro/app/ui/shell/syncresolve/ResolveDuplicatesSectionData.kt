/*
 * Holds the duplicate-pair counts for each confidence level, along with the section's loading,
 * merge-status, settling and last-scan fields, which default to idle or absent.
 */
package com.velnoro.app.ui.shell.syncresolve

import kotlin.time.Instant

data class ResolveDuplicatesSectionData(
    val highConfidenceCount: Int,
    val mediumConfidenceCount: Int,
    val lowConfidenceCount: Int,
    val scanLoading: Boolean = false,
    val autoResolveLoading: Boolean = false,
    val backgroundMergeStatus: String? = null,
    val settling: Boolean = false,
    val lastScannedAt: Instant? = null,
)
