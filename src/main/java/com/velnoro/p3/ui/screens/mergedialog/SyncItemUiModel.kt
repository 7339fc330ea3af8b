/*
 * Describes one source's sync row: key, type name, optional icon, title, status subtitle, trailing
 * action, progress and two source flags.
 */
package com.velnoro.p3.ui.screens.mergedialog

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceIcon

@Immutable
data class SyncItemUiModel(
  val sourceKey: String,
  val sourceTypeName: String,
  val icon: SourceIcon?,
  val title: String,
  val subtitle: SyncStatus,
  val trailing: SyncAction,
  val progress: ProgressState,
  val isCombinedListSync: Boolean,
  val isFileSource: Boolean,
)
