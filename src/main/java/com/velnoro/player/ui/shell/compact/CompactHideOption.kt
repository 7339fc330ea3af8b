/*
 * Immutable hide choice: an id, a title and optional supporting text.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable

@Immutable
internal data class CompactHideOption(
    val id: String,
    val title: String,
    val supportingText: String? = null,
)
