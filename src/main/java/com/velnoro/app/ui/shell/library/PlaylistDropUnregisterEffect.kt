/*
 * Disposal hook that removes the key from PlaylistReorderDropRegistry when disposed; a null key is
 * skipped.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.DisposableEffectResult
import com.velnoro.playlist.ui.dnd.PlaylistReorderDropRegistry

class PlaylistDropUnregisterEffect(
  private val key: String?,
) : DisposableEffectResult {
  override fun dispose() {
    key?.let(PlaylistReorderDropRegistry::unregister)
  }
}
