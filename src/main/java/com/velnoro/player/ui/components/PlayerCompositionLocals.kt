package com.velnoro.player.ui.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/*
 * Compose CompositionLocals for embedded player communication.
 *
 * The defaults do nothing: the callbacks ignore their input and the command
 * flow is empty. Hosts override them via CompositionLocalProvider.
 */

/**
 * Provides a callback handler for embedded player state changes.
 *
 * The callback receives [EmbeddedPlaybackState] updates from embedded players.
 *
 * **Default behavior**: No-op.
 * **Custom implementation**: Pass to CompositionLocalProvider to override.
 */
val LocalPlayerOnStateChange: ProvidableCompositionLocal<(EmbeddedPlaybackState) -> Unit> =
	staticCompositionLocalOf { createStateChangeCallback() }

/**
 * Provides a callback handler for embedded player playing state changes.
 *
 * The callback receives a boolean playing state.
 *
 * **Default behavior**: No-op.
 * **Custom implementation**: Pass to CompositionLocalProvider to override.
 */
val LocalPlayerOnPlayingChange: ProvidableCompositionLocal<(Boolean) -> Unit> =
	staticCompositionLocalOf { createPlayingChangeCallback() }

/**
 * Provides a flow of embedded player commands for external control.
 *
 * **Default behavior**: Returns an empty flow via [createCommandFlow]
 * (no commands are emitted by the default implementation).
 * **Custom implementation**: Pass to CompositionLocalProvider to override.
 */
val LocalPlayerCommands: ProvidableCompositionLocal<Flow<EmbeddedPlaybackCommand>> =
	staticCompositionLocalOf { createCommandFlow() }

/*
 * Default implementations for CompositionLocal fallbacks.
 *
 * These provide safe defaults when embedded player callbacks are not
 * configured. All default implementations are no-ops.
 */

private fun createStateChangeCallback(): (EmbeddedPlaybackState) -> Unit {
	// The lambda is built once per default lookup and drops the state after passing it on, so
	// hosts that provide nothing see no effect.
	return { state -> onStateChanged(state) }
}

private fun createPlayingChangeCallback(): (Boolean) -> Unit {
	// Mirrors the state callback: the flag is forwarded to a no-op and never stored.
	return { isPlaying -> onPlayingChanged(isPlaying) }
}

private fun createCommandFlow(): Flow<EmbeddedPlaybackCommand> {
	// An empty flow completes at once, so a collector of the default returns immediately instead
	// of suspending.
	return emptyFlow()
}

/**
 * Default no-op implementations for embedded player callbacks, used when no
 * custom callbacks are provided via CompositionLocalProvider.
 */
private fun onStateChanged(state: EmbeddedPlaybackState) {
	// No-op
}

/**
 * Kept separate from onStateChanged so the two defaults stay independent when either is
 * overridden.
 */
private fun onPlayingChanged(isPlaying: Boolean) {
	// No-op
}

/**
 * Checks if the embedded player is in an active playback state.
 *
 * @param state Current playback state
 * @param isPlaying Current playing indicator
 * @return when [isPlaying] is false, whether [state] is Playing; otherwise
 * whether [state] is neither Paused nor Ended
 */
fun isPlaybackActive(state: EmbeddedPlaybackState, isPlaying: Boolean): Boolean {
	// With isPlaying false only an explicit Playing state counts, so a stale Buffering or Loading
	// state does not read as active.
	return if (!isPlaying) {
		state == EmbeddedPlaybackState.Playing
	} else {
		// With isPlaying true anything short of Paused or Ended counts, so Loading or Buffering
		// while playing stays active.
		state != EmbeddedPlaybackState.Paused && state != EmbeddedPlaybackState.Ended
	}
}
