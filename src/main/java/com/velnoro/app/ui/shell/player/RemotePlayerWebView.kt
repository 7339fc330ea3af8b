package com.velnoro.app.ui.shell.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.Flow

/**
 * Placeholder for the signed remote player web view; this target shows nothing.
 */
@Composable
internal fun RemotePlayerWebView(
    url: String,
    token: String,
    onEvent: RemotePlayerWebEventHandler,
    commands: Flow<String>,
    modifier: Modifier = Modifier,
) {
    // No web view is created or loaded on this target.
}
