/*
 * Holds one reason string; createHiddenReason creates it only for non-blank input.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable

@Immutable
data class HiddenReasonUiModel(
    val reason: String,
)
