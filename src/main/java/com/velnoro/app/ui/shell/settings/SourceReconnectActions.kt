/*
 * Carries the callback that requests a reconnect for a given SourceKind.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.music.ui.designsystem.icons.SourceKind

data class SourceReconnectActions(
    val onReconnect: (SourceKind) -> Unit,
)
