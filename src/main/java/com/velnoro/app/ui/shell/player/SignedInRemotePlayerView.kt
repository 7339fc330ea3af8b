/*
 * Defines the signed-in remote player composable, which on this target draws nothing and never
 * collects its events flow or calls its handler.
 */
package com.velnoro.app.ui.shell.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnoro.mobilestreaming.playback.remote.RemotePlayerSource
import kotlinx.coroutines.flow.Flow

@Composable
internal fun SignedInRemotePlayerView(
    source: RemotePlayerSource,
    url: String,
    events: Flow<String>,
    onEvent: RemotePlayerWebEventHandler,
    remoteSaveMessage: String?,
    modifier: Modifier = Modifier,
) {
    // Nothing is shown on this target.
}
