/*
 * One track-pick row's display data; secondary and badge are nullable, rejected and playing flags.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.runtime.Immutable

@Immutable
data class TrackPickRowUiModel(
    val key: String,
    val title: String,
    val secondary: String?,
    val badge: String?,
    val rejected: Boolean,
    val playing: Boolean,
)
