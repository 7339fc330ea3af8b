/*
 * Carries the inspector's status text plus its one button's label and action.
 */
package com.velnoro.trackmatch.ui.shell.combine

data class InspectorTrackMatchingData(
    val status: String,
    val primaryLabel: String,
    val onPrimary: () -> Unit,
)
