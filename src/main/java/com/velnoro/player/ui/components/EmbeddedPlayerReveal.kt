package com.velnoro.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.ui.designsystem.tokens.CompositionFlags
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Gates a provider WebView's fade-in on actual readiness.
 *
 * Every reveal needs the page to have been served ([hasProvider]); providers
 * with a readiness protocol additionally wait for their ready message. After
 * readiness, [revealing] is set, the given delay passes, and then [revealed]
 * is set. A provider that fails to report in 8s is revealed anyway.
 */
internal class EmbeddedPlayerReveal(
	private val waitsForProvider: Boolean,
	private val label: String,
) {
	/** Whether the provider page has been served. */
	var hasProvider: Boolean by mutableStateOf(false)
	/** Provider protocol reported readiness; false until then. */
	var ready: Boolean by mutableStateOf(false)
		private set
	/** First accepted ready message, reported once the player reveals. */
	private var readyMessage: String? = null
	/** Reveal flow is under way, waiting out the delay before the fade-in. */
	var revealing: Boolean by mutableStateOf(false)
		private set
	/** Reveal finished: content fades in. */
	var revealed: Boolean by mutableStateOf(false)
		private set

	/**
	 * Marks readiness from a page message accepted by [isReadyMessage].
	 * Idempotent — messages after the first accepted one are ignored.
	 */
	fun onPlayerMessage(message: String) {
		// Once ready, later messages cannot overwrite readyMessage, so the log names the first
		// accepted one.
		if (ready) return
		if (isReadyMessage(message)) {
			readyMessage = message.trim()
			ready = true
		}
	}

	/** Runs the reveal flow: wait for the page (and the provider when it has a protocol),
	 * mark revealing, wait the given delay AFTER readiness, then mark revealed. */
	suspend fun reveal(fadeInDelayMillis: Long) {
		val started = TimeSource.Monotonic.markNow()
		// Suspends until hasProvider turns true; if it never does, the reveal never starts and
		// nothing is logged.
		snapshotFlow { hasProvider }.first { it }
		val pageServed = started.elapsedNow()
		val reported = if (waitsForProvider) {
			// A timeout yields null, so reported is false and the reveal still goes ahead after 8
			// s.
			withTimeoutOrNull(8_000) { snapshotFlow { ready }.first { it } } != null
		} else {
			// Providers without a readiness protocol get a short fixed grace instead.
			kotlinx.coroutines.delay(600)
			true
		}
		revealing = true
		// The delay starts only after readiness, so a fast page still waits the full fade-in
		// delay, e.g. 200 ms.
		kotlinx.coroutines.delay(fadeInDelayMillis)
		revealed = true
		AppLogger.getInstance().log("EmbeddedPlayerReveal") {
			"$label player shown after ${started.elapsedNow().inWholeMilliseconds} ms " +
			"(page ${pageServed.inWholeMilliseconds} ms, ${if (reported) "ready on ${readyMessage ?: "page settle"}" else "provider timed out"})"
		}
	}

	companion object
}

/**
 * Carries the current [EmbeddedPlayerReveal] down to embedded-player content;
 * null when none is provided.
 */
internal val LocalEmbeddedPlayerReveal = staticCompositionLocalOf<EmbeddedPlayerReveal?> {
	null
}

/** Remembers and runs one reveal for a request identity. */
@Composable
internal fun rememberEmbeddedPlayerReveal(key: Any?, waitsForProvider: Boolean, label: String): EmbeddedPlayerReveal {
	// A new key creates a new reveal whose LaunchedEffect restarts the flow from the beginning.
	val reveal = remember(key) { EmbeddedPlayerReveal(waitsForProvider, label) }
	// The delay is read at composition; a later flag change does not alter a reveal already
	// running.
	val delayMillis = revealDelayFor(isDark = CompositionFlags.isDark.current).toLong()
	LaunchedEffect(reveal) { reveal.reveal(delayMillis) }
	return reveal
}

/**
 * Whether a provider message means readiness: the generic `Ready` message, or
 * any playback-state name except `Loading` (case-insensitive, trimmed).
 */
internal fun isReadyMessage(message: String): Boolean {
	val trimmed = message.trim()
	if (trimmed.equals("Ready", ignoreCase = true)) return true
	// Loading is excluded because it reports activity before the player can actually show content.
	return EmbeddedPlaybackState.entries.any { state ->
		state != EmbeddedPlaybackState.Loading && state.name.equals(trimmed, ignoreCase = true)
	}
}

/**
 * The delay between readiness and the fade-in, taken from a design-system
 * composition flag: 0 ms when the flag is set, 200 ms otherwise.
 */
internal fun revealDelayFor(isDark: Boolean): Int = if (isDark) 0 else 200
