/*
 * Holds the chosen compact notice, or null, with its dismiss callback.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Immutable
import com.velnoro.player.ui.shell.compact.CompactNoticeUiModel

@Immutable
internal data class CompactNoticeState(
    val notice: CompactNoticeUiModel?,
    val onDismissNotice: () -> Unit,
)
