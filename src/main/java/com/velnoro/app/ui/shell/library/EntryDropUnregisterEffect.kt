/*
 * Disposal hook that unregisters the key from DropTargetRegistry; with a null key, disposal does
 * nothing.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.DisposableEffectResult
import com.velnoro.playlist.ui.dnd.DropTargetRegistry

class EntryDropUnregisterEffect(
  private val key: String?,
) : DisposableEffectResult {
  override fun dispose() {
    key?.let(DropTargetRegistry::unregister)
  }
}
