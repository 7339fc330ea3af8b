/*
 * Sealed set of actions a compact library screen can emit, so an exhaustive when over it must
 * handle all five cases.
 */
package com.velnoro.app.ui.shell.compact.library

import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.ui.shell.compact.select.CompactListInspectorAction
import com.velnoro.ui.shell.compact.select.CompactSelectAction

sealed interface CompactLibraryAction {
  data class Open(val page: CompactDestination) : CompactLibraryAction
  data class Row(val action: CompactSelectAction) : CompactLibraryAction

  data class MovePinned(val itemId: String, val offset: Int) : CompactLibraryAction

  data class Inspector(val itemId: String, val action: CompactListInspectorAction) :
    CompactLibraryAction

  /**
   * Carries no data, so one shared object serves every use.
   */
  data object OpenYou : CompactLibraryAction
}
