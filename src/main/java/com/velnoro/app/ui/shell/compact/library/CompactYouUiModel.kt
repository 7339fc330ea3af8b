/*
 * Holds title, subtitle, backup, support and about texts and a signed-in flag, marked immutable
 * for Compose.
 */
package com.velnoro.app.ui.shell.compact.library

import androidx.compose.runtime.Immutable

@Immutable
internal data class CompactYouUiModel(
    val title: String,
    val subtitle: String,
    val backupStatus: String,
    val supportSubtitle: String,
    val aboutSubtitle: String,
    val signedIn: Boolean,
)
