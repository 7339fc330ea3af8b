/*
 * Status snapshot for one sync source row, which statusText reads to build that row's line.
 */
package com.velnoro.app.ui.shell.syncresolve

/** Status data for one sync source row. */
@ConsistentCopyVisibility
data class SyncSourceStatusData internal constructor(
    val status: SyncSourceStatus,
    val label: String,
    val fileCountText: String? = null,
    val progress: Float? = null,
    val indeterminate: Boolean = false,
    val animateCompletion: Boolean = false,
    val queued: Boolean = false,
    val progressDetail: String? = null,
) {
    /**
     * Alias of fileCountText; statusText reads this property rather than the field.
     */
    val supportingText: String? get() = fileCountText
}
