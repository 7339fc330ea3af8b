package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Immutable
import com.velnoro.player.ui.shell.compact.CompactNotice

/**
 * Marked immutable so Compose can skip recomposition when an equal instance is passed in; the
 * lambda is compared by reference.
 */
@Immutable
data class CompactNoticeState(
    val notice: CompactNotice?,
    val onDismissNotice: () -> Unit,
)
