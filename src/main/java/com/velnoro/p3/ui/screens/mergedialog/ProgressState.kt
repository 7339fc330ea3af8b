/*
 * Models a progress indicator as absent, indeterminate, or a determinate fraction.
 */
package com.velnoro.p3.ui.screens.mergedialog

import androidx.compose.runtime.Immutable

@Immutable
sealed interface ProgressState {
  data object None : ProgressState

  data object Indeterminate : ProgressState

  data class Determinate(
    val fraction: Float,
  ) : ProgressState
}
