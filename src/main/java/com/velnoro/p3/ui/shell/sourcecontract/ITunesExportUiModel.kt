/*
 * Holds the iTunes export path for Compose, null by default.
 */
package com.velnoro.p3.ui.shell.sourcecontract

import androidx.compose.runtime.Immutable

@Immutable
data class ITunesExportUiModel(
    val path: String? = null,
)
