/*
 * Lists the states a source can be in during onboarding as a closed set, so a when over it needs
 * no else; only ImportingWithProgress carries data.
 */
package com.velnoro.app.ui.shell.onboarding

sealed interface PreviewSourceStatus {
    data object Pending : PreviewSourceStatus
    data object Connecting : PreviewSourceStatus
    data object Importing : PreviewSourceStatus
    data class ImportingWithProgress(
        val current: Int,
        val total: Int,
        val showTrackCount: Boolean,
    ) : PreviewSourceStatus
    data object Synced : PreviewSourceStatus
    data object Skipped : PreviewSourceStatus
    data object NeedsContinue : PreviewSourceStatus
    data object Failed : PreviewSourceStatus
}
