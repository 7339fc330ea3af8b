/*
 * Holds Compose-observable state for a context bar: the back label, back callback and title are
 * fixed at construction, while labels, selection, callbacks, page info and badge are state fields
 * that recompose their readers when reassigned.
 */
package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnoro.player.ui.shell.compact.ScrollOffsetState
import com.velnoro.ui.shell.compact.select.CompactSelectAction
import com.velnoro.ui.shell.compact.select.CompactSelectRowUiModel

@Stable
internal class ContextBarState(
  val backLabel: String,
  val onBack: () -> Unit,
  val title: String? = null,
  pinItemId: String? = null,
) {
  var contextLabel by mutableStateOf<String?>(null)
  /**
   * Starts from the constructor argument, then can be reassigned like the other state fields.
   */
  var pinItemId by mutableStateOf(pinItemId)
  var selectedItem by mutableStateOf<CompactSelectRowUiModel?>(null)
  var onSelect by mutableStateOf<(CompactSelectAction) -> Unit>({})
  var pageInfo by mutableStateOf(CompactTrackPageListInfo())
  var onDismiss by mutableStateOf<() -> Unit>({})
  /**
   * Readers call this to get the subtitle; the default yields null.
   */
  var subtitleProvider by mutableStateOf<() -> String?>({ null })
  val inspectorState = ScrollOffsetState()

  var badge by mutableStateOf<String?>(null)
}
