/*
 * Holds visibility, label and enabled state for a sync-all button.
 */
package com.velnoro.p3.ui.screens.mergedialog

import androidx.compose.runtime.Immutable

@Immutable
data class SyncAllButtonUiModel(
  val visible: Boolean,
  val text: String,
  val enabled: Boolean,
)
