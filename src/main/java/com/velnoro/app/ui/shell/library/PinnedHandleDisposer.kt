/*
 * Disposal hook that releases the held pinned handle and clears the state, so a later dispose does
 * nothing.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.PinnableContainer

class PinnedHandleDisposer(
  private val handle: MutableState<PinnableContainer.PinnedHandle?>,
) : DisposableEffectResult {
  override fun dispose() {
    handle.value?.release()
    handle.value = null
  }
}
