/*
 * Shows a fullscreen player with fixed title and artist and no-op playback callbacks, plus a queue
 * sheet over it while a local flag is set. The player's queue action sets the flag; the sheet's
 * close action or a rise in the shell host's tab version clears it. The flag's current value is
 * passed to the host on every composition.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.app.ui.shell.player.CompactPlayingFrom
import com.velnoro.app.ui.shell.player.MobilePlayerScreen
import com.velnoro.app.ui.shell.player.MobilePlayerUiState
import com.velnoro.app.ui.shell.player.MobileQueueSheetUiModel
import com.velnoro.app.ui.shell.player.CompactFullPlayerHeader
import com.velnoro.app.ui.shell.player.MobileQueueSheet

/**
 * Fullscreen mobile player wrapper with static placeholder state.
 *
 * Only local queue-sheet visibility and minimal interaction scaffolding live here.
 *
 * This wrapper does not own playback, media, or queue truth.
 */
@Composable
fun MobilePlayerStub(playingFrom: CompactPlayingFrom? = null) {
    var queueOpen by remember { mutableStateOf(false) }
    // May be null when no host is provided, so each use below guards for that.
    val staticSurfaceHost = LocalShellHostState.current
    ReportQueueOpen(staticSurfaceHost, queueOpen)
    // With no host this stays 0, and the effect below never closes the sheet.
    val tabVersion = staticSurfaceHost?.tabVersion ?: 0
    // A tab change closes the queue sheet.
    LaunchedEffect(tabVersion) {
        // The initial 0 is skipped; a change from 0 to 1 restarts the effect and closes the sheet.
        if (tabVersion > 0) {
            queueOpen = false
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        MobilePlayerScreen(
            state = MobilePlayerUiState(
                title = "Archangel",
                artist = "Burial",
            ),
            onClose = {},
            onPlayPause = {},
            onSeek = {},
            onQueue = { queueOpen = true },
            header = { CompactFullPlayerHeader(playingFrom = playingFrom) },
        )
        // Drawn after the player inside the Box, so the sheet sits on top of it.
        if (queueOpen) {
            // The model is empty and itemAt returns null for every index, so no real queue rows
            // are backed here.
            MobileQueueSheet(
                model = MobileQueueSheetUiModel(null, 0, 0, 0, false),
                itemAt = { null },
                onVisibleRange = {},
                onItemClick = {},
                onSkipSamplesChange = {},
                onClose = { queueOpen = false },
            )
        }
    }
}
