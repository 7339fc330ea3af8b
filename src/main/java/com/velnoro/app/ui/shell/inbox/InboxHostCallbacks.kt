package com.velnoro.app.ui.shell.inbox

import androidx.compose.runtime.Composable
import com.velnoro.p3.api.inbox.InboxEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Shell-level callbacks handed to the Inbox workspace, together with
 * the Inbox playback state.
 */
data class InboxHostCallbacks(
    /** Play one entry's track. */
    val onPlay: (InboxEntry) -> Unit = {},
    /** Open a URL. */
    val onOpenUrl: (String) -> Unit = {},
    /** Keep the selected entries. */
    val onKeep: (List<InboxEntry>) -> Unit = {},
    /** Show the entry in the library. */
    val onShowInLibrary: (InboxEntry) -> Unit = {},
    /** Start connecting a music server. */
    val onConnectMusicServer: () -> Unit = {},
    /** Slot: the per-row "also available on" content. */
    val alsoAvailableOn: @Composable (InboxEntry) -> Unit = {},
    /** This screen's own playback state. */
    val playback: Flow<InboxPlayback> = flowOf(InboxPlayback()),
)
