package com.velnoro.app.ui.shell.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.mobile.ui.shell.host.LocalShellHostState
import com.velnoro.mobile.ui.shell.host.ShellHostState
import com.velnoro.p3.playback.playon.PlayOnController
import com.velnoro.player.ui.shell.compact.CompactFullPlayerSheet
import com.velnoro.player.ui.shell.compact.CompactShellController
import com.velnoro.player.ui.shell.compact.MiniBarSource
import com.velnoro.player.ui.shell.compact.MiniPlayer
import com.velnoro.player.ui.shell.compact.MiniPlayerAction
import com.velnoro.player.ui.shell.compact.MiniPlayerUiModel
import com.velnoro.player.ui.shell.compact.PlaybackAction
import kotlinx.coroutines.flow.StateFlow

/**
 * The phone shell's mini bar over [controller]: [MiniPlayer] while something plays; its play/pause goes to
 * the controller, a tap opens the full player as [player]'s modal.
 */
fun compactMiniBar(controller: CompactShellController, player: ShellHostState): MiniBarSource = object : MiniBarSource {
    override val state: StateFlow<MiniPlayerUiModel?> = controller.uiState
    override val content: @Composable (Modifier) -> Unit = { modifier ->
        val model = controller.uiState.collectAsState().value
        val progress = controller.progress.collectAsState()
        if (model != null) {
            MiniPlayer.miniPlayer(model, { progress.value }, { action ->
                when (action) {
                    MiniPlayerAction.PlayPause -> controller.onAction(PlaybackAction.TogglePlayback)
                    MiniPlayerAction.Open -> player.openModal()
                }
            }, modifier, controller.content)
        }
    }
}

/** The full player sheet, open while [player]'s modal is: [MobilePlayerHost] with its queue and device sheets. */
@Composable
fun CompactPlayerSheet(player: ShellHostState, deps: TracksScreenDependencies, playOn: PlayOnController?, onSelect: (String) -> Unit) {
    CompactFullPlayerSheet(expanded = player.modalOpen, onCollapsed = player::closeModal) {
        CompositionLocalProvider(LocalShellHostState provides player) {
            MobilePlayerHost(deps, onSelect, player::closeModal, playOnController = playOn)
        }
    }
}
