/*
 * Decides how a track is played and publishes the result as state flows for the UI. playTrack and
 * playFromSource choose among a track's sources. Leading file-like sources go to
 * PlaybackController. The rest are tried in order through tryDispatchPlayback, which either
 * resolves a native stream on mainScope or sets an embedded-player state through launchMechanism.
 * The shared state (playbackState, pendingPlayback, the embedded state, visibility and command
 * flows, the stream flags and the remembered load failure) is reset at the start of each play
 * request and by stop(). Failures become FeedbackMessage cards, and a navOnly replay of playTrack
 * can show the remembered load failure instead of a generic error.
 */
package com.velnoro.app

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.analysis.AnalysisRepository
import com.velnoro.p3.domain.core.ExternalPlaybackLauncher
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.playback.PlaybackController
import com.velnoro.p3.domain.playback.PlaybackEvents
import com.velnoro.p3.domain.playback.PlaybackMechanism
import com.velnoro.p3.domain.playback.PlaybackMechanismPolicy
import com.velnoro.p3.domain.playback.PlaybackSnapshot
import com.velnoro.p3.domain.playback.PlaybackSource
import com.velnoro.p3.domain.playback.browsersession.BrowserSession
import com.velnoro.p3.domain.playback.core.PlayerLoadFailureClassification
import com.velnoro.p3.domain.playback.stream.StreamResolver
import com.velnoro.p3.domain.playback.stream.StreamResult
import com.velnoro.p3.domain.sync.track.MetadataSyncUseCase
import com.velnoro.p3.domain.sync.track.SyncScheduler
import com.velnoro.p3.logging.AppLogger
import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackController
import com.velnoro.player.ui.components.EmbeddedPlaybackCommand
import com.velnoro.player.ui.components.EmbeddedPlaybackState
import com.velnoro.player.ui.components.PlayerUiState
import com.velnoro.app.ui.shell.player.remoteSourceOf
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Orchestrates playback across the file player, native streams and embedded players.
class PlayerViewModel(
    val playbackController: PlaybackController,
    val feedbackReporter: FeedbackSink,
    private val analytics: AnalyticsTracker,
    private val trackAnalyzer: AnalysisRepository,
    private val preferences: PreferencesRepository,
    private val playbackEvents: PlaybackEvents,
    private val trackSyncer: SyncScheduler,
    private val metadataSyncer: MetadataSyncUseCase,
    val remoteBridge: RemotePlaybackController,
    private val streamResolver: StreamResolver,
    private val browserSession: BrowserSession,
    // When enabled, a track that can't be played still shows a file playback card.
    private val playbackCardsEnabled: StateFlow<Boolean> = MutableStateFlow(false),
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    // The active playback state.
    internal val mutablePlaybackState =
        MutableStateFlow<PlaybackState>(PlaybackState.IdleState)
    /**
     * Read-only view for the UI. All writes go through mutablePlaybackState, mostly from
     * launchMechanism, startStreamResolution, setNowPlayingTrackFor and stop.
     */
    val playbackState: StateFlow<PlaybackState> = mutablePlaybackState.asStateFlow()

    // Pending play request: remembers which track we're waiting for source selection on
    internal val mutablePendingPlayback =
        MutableStateFlow<PendingPlayback?>(null)
    /**
     * Set at the start of playTrack and playFromSource. It is cleared by dispatchPlayback once an
     * embedded mechanism starts, by clearPendingPlayback for the same track id, and by stop or
     * setNowPlayingTrackFor.
     */
    val pendingPlayback: StateFlow<PendingPlayback?> = mutablePendingPlayback.asStateFlow()

    // Shared embedded playback state/commands for the mobile bottom sheet.
    private val mutableEmbeddedState =
        MutableStateFlow<EmbeddedPlaybackState>(EmbeddedPlaybackState.Loading)
    /**
     * Only changed through setEmbeddedState while an embedded PlaybackState is active. It is
     * forced to Loading by setEmbeddedLoading and to Ended by stop.
     */
    val embeddedState: StateFlow<EmbeddedPlaybackState> = mutableEmbeddedState.asStateFlow()

    /**
     * Starts hidden. Each embedded launch hides it again via setEmbeddedLoading, so the sheet has
     * to call setEmbeddedVisible(true) for the new player.
     */
    private val mutableEmbeddedVisible = MutableStateFlow(false)
    val embeddedVisible: StateFlow<Boolean> = mutableEmbeddedVisible.asStateFlow()

    /**
     * Has no replay, so a command emitted while nothing collects is dropped rather than delivered
     * later. The extra buffer of 8 lets emit return without suspending while collectors lag, up to
     * eight queued commands.
     */
    private val mutableEmbeddedCommands =
        MutableSharedFlow<EmbeddedPlaybackCommand>(
            extraBufferCapacity = 8,
        )
    /**
     * Collected by the embedded player UI, which acts on Pause and Resume commands from
     * togglePlayPause and isPlayingFile.
     */
    val embeddedCommands: SharedFlow<EmbeddedPlaybackCommand> =
        mutableEmbeddedCommands.asSharedFlow()

    /**
     * Main.immediate runs stream resolution results and command emits on the main thread, without
     * a redispatch when the caller is already there.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Runs trackSyncer and metadataSyncer work off the main thread. The SupervisorJob means one
     * failed sync does not cancel later ones.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Reset to false by playTrack (when not navOnly) and by playFromSource.
     */
    internal var fallbackUsed: Boolean = false
    // Last load failure, used to surface a self-heal card on the fallback retry.
    internal var lastLoadFailure: PlayerLoadFailureClassification? = null
    /**
     * Paired with lastLoadFailure. It is set via setLastFailurePath and read only on a navOnly
     * playTrack, which then clears it.
     */
    private var lastFailurePath: String? = null
    /**
     * Read only on a navOnly playTrack replay, where it goes into the cached PlaybackSnapshot's
     * failureMessage. It is cleared afterwards.
     */
    internal var lastFailureMessage: String? = null
    // Scope for the folder-access prompt so it survives until the user answers.
    private val folderAccessScope = CoroutineScope(SupervisorJob() + dispatcher)

    // Native streaming state — guards against concurrent resolve jobs and
    // remembers which track is currently playing via a native stream
    private var streamJob: Job? = null
    /**
     * Volatile because isStreamActive may be read from threads other than the main one that writes
     * it in startStreamResolution and clearStream.
     */
    @Volatile
    private var streamActive = false
    // Track id whose native stream is currently playing.
    @Volatile
    internal var streamingTrackId: Long? = null
        /**
         * Only this class assigns it, when a native stream resolves successfully. Other code can
         * read it to tell which track is streaming.
         */
        private set
    // Track id whose native stream just failed; the next attempt for it skips the stream.
    @Volatile
    private var failedTrackId: Long? = null
    // Last (track, source) pair for which the now-playing info was built.
    private var lastResolved: Pair<Track2, TrackSource?>? = null

    /**
     * The artist line and cover shown for the current track, as produced by
     * buildNowPlayingInfoFor.
     */
    internal class NowPlayingInfo(
        val artist: String,
        val cover: ImageItem?,
    )

    /**
     * A placeholder. It is never returned before the first build, because buildNowPlayingInfoFor
     * only returns it once lastResolved is non-null.
     */
    private var lastNowPlaying: NowPlayingInfo = NowPlayingInfo("", null)

    /**
     * Forwards every PlaybackController state change to a PlaybackCollector bound to this
     * instance. The collection runs in its own scope, separate from mainScope and syncScope, so
     * stop() and clearStream() do not end it.
     */
    init {
        CoroutineScope(dispatcher).launch {
            playbackController.playbackState.collect(PlaybackCollector(this@PlayerViewModel))
        }
    }

    /**
     * Run in insertion order by stop() before any playback state is torn down.
     */
    private val stopCallbacks: MutableList<() -> Unit> = mutableListOf()

    // Cached per (track, source) so repeated lookups don't rebuild the artist string.
    internal fun buildNowPlayingInfoFor(track: Track2, source: TrackSource?): NowPlayingInfo {
        // A single-entry cache. Only the most recent (track, source) pair is remembered.
        val cached = lastResolved
        // Uses identity (===), not equality. A copied Track2 with identical contents, such as the
        // narrowed copy in playFromSource, misses the cache and is rebuilt.
        if (cached != null && cached.first === track && cached.second === source) {
            return lastNowPlaying
        }
        val artist = track.info.artists.joinToString(", ") { it.name }
        // Prefers the cover tied to the given source and falls back to the track's general cover.
        // With no source, only the general cover is used.
        val cover = if (source != null) track.coverFor(source) ?: track.cover() else track.cover()
        val info = NowPlayingInfo(artist, cover)
        lastResolved = track to source
        lastNowPlaying = info
        return info
    }

    /**
     * Prefers the embedded player whenever commandFor yields a command for the current embedded
     * state. Otherwise it toggles the native PlaybackController based on its own isPlaying flag.
     */
    fun togglePlayPause() {
        // run is inline, so the return inside the block leaves togglePlayPause itself. Once an
        // embedded command is sent, the native controller is not touched.
        kotlin.run {
            val command = commandFor(
                isEmbeddedPlayable(playbackState.value),
                embeddedState.value,
            )
            if (command != null) {
                sendEmbeddedCommand(command)
                // Any command other than Pause is reported as a resume.
                analytics.track(if (command == EmbeddedPlaybackCommand.Pause) "player.paused" else "player.resumed")
                return
            }
        }
        // Only reached when commandFor returned null, for example when the current PlaybackState
        // is not one of the four embedded-playable variants.
        if (playbackController.playbackState.value.isPlaying) {
            playbackController.pause()
            analytics.track("player.paused")
        } else {
            playbackController.resume()
            analytics.track("player.resumed")
        }
    }

    /**
     * Emits on mainScope so callers from any thread reach collectors on the main thread.
     */
    private fun sendEmbeddedCommand(command: EmbeddedPlaybackCommand) {
        mainScope.launch {
            mutableEmbeddedCommands.emit(command)
        }
    }

    // Resumes a paused embedded player if it already holds this track.
    private fun isPlayingFile(track: Track2): Boolean {
        // Only a Paused embedded player qualifies. Loading, Ended or a playing embed fall through,
        // and playTrack starts the track afresh.
        if (mutableEmbeddedState.value != EmbeddedPlaybackState.Paused) return false
        val state = mutablePlaybackState.value
        // AppleMusicPlaying is excluded here even though isEmbeddedActive accepts it, so an Apple
        // Music track is always reloaded rather than resumed.
        if (!isEmbeddedPlayable(state)) return false
        val playingId = when (state) {
            is PlaybackState.PlayingYoutube -> state.track.id
            is PlaybackState.PlayingSoundcloud -> state.track.id
            is PlaybackState.PlayingSpotify -> state.track.id
            is PlaybackState.PlayingTidal -> state.track.id
            else -> return false
        }
        // Compares by id, not identity, so a different Track2 instance for the same id still
        // resumes. Returning true makes playTrack skip all of its reset and source selection.
        if (playingId != track.id) return false
        sendEmbeddedCommand(EmbeddedPlaybackCommand.Resume)
        return true
    }

    /**
     * Clears any pending request. It then either leaves a file card showing the track with an
     * error message or returns to IdleState. A null track, or playbackCardsEnabled being false,
     * always gives IdleState.
     */
    internal fun setNowPlayingTrackFor(track: Track2?) {
        mutablePendingPlayback.value = null
        mutablePlaybackState.value = if (track != null && playbackCardsEnabled.value) {
            PlaybackState.PlayingFile(
                playbackUiState = PlayerUiState(
                    title = track.info.title,
                    artist = track.info.artists.joinToString(", ") { it.name },
                    cover = track.cover(),
                    errorMessage = "Can't play this track",
                ),
                track = track,
            )
        } else {
            PlaybackState.IdleState
        }
    }

    /**
     * Matches exactly the error card built by setNowPlayingTrackFor: a PlayingFile with a non-null
     * errorMessage. A loading or playing file state does not match.
     */
    internal fun isPlayingFileFor(state: PlaybackState): Boolean {
        return state is PlaybackState.PlayingFile && state.playbackUiState.errorMessage != null
    }

    /**
     * Seeks only the native PlaybackController. Embedded players get no seek command from here.
     */
    fun seekTo(positionMs: Long) {
        playbackController.seekTo(positionMs)
    }

    /**
     * Alias for togglePlayPause, with identical embedded-first routing.
     */
    fun onPlayPause() = togglePlayPause()

    /**
     * Alias for seekTo.
     */
    fun onSeek(positionMs: Long) = seekTo(positionMs)

    /**
     * Makes the next tryDispatchPlayback for this id skip native streaming and go straight to
     * dispatchPlayback. A non-navOnly playTrack clears it.
     */
    internal fun setFailedTrackId(trackId: Long) {
        failedTrackId = trackId
    }

    /**
     * Stored for a later navOnly playTrack, which passes it as failurePath in the cached snapshot.
     */
    internal fun setLastFailurePath(path: String?) {
        lastFailurePath = path
    }

    /**
     * True from the start of startStreamResolution until a resolve failure or clearStream. A
     * successful resolve leaves it true.
     */
    internal fun isStreamActive(): Boolean = streamActive

    /**
     * Callbacks are never removed, so each one runs on every later stop().
     */
    fun addStopCallback(callback: () -> Unit) {
        stopCallbacks.add(callback)
    }

    fun stop() {
        // Iterates over a copy, so a callback that registers another one does not disturb the
        // iteration. A newly added callback first runs on the next stop.
        stopCallbacks.toList().forEach { it() }
        remoteBridge.setNowPlaying(null)
        // Cancels any in-flight stream resolve before stopping the controller, so a late resolve
        // result cannot start playback after the stop.
        clearStream()
        playbackController.stop()
        // Ended rather than Loading tells the embedded UI that the session is over. It is also
        // hidden.
        mutableEmbeddedState.value = EmbeddedPlaybackState.Ended
        mutableEmbeddedVisible.value = false
        mutablePendingPlayback.value = null
        mutablePlaybackState.value = PlaybackState.IdleState
    }

    /**
     * Called before each embedded PlaybackState is set, so the sheet starts hidden in Loading for
     * the new track.
     */
    private fun setEmbeddedLoading() {
        mutableEmbeddedState.value = EmbeddedPlaybackState.Loading
        mutableEmbeddedVisible.value = false
    }

    /**
     * Ignored unless the current PlaybackState is one of the embedded variants, so a stale sheet
     * cannot reopen after stop or a file play.
     */
    fun setEmbeddedVisible(visible: Boolean) {
        if (isEmbeddedActive(mutablePlaybackState.value)) {
            mutableEmbeddedVisible.value = visible
        }
    }

    /**
     * The same guard as setEmbeddedVisible. Reports from an embed that outlived its PlaybackState
     * are dropped.
     */
    fun setEmbeddedState(state: EmbeddedPlaybackState) {
        if (isEmbeddedActive(mutablePlaybackState.value)) {
            mutableEmbeddedState.value = state
        }
    }

    /**
     * Overwrites any earlier pending request without checking its track.
     */
    fun setPendingPlayback(track: Track2, source: TrackSource? = null) {
        mutablePendingPlayback.value = PendingPlayback(track, source)
    }

    // Clears the pending request only if it still belongs to the given track.
    fun clearPendingPlayback(trackId: Long) {
        // Atomic compare-and-clear. For example, with pending track 7, clearPendingPlayback(5)
        // leaves it set and clearPendingPlayback(7) clears it.
        mutablePendingPlayback.update { cur ->
            if (cur != null && cur.track.id == trackId) null else cur
        }
    }

    /**
     * navOnly is a replay that excludes FILE sources, keeps the remembered load failure and leaves
     * the folder-access card in place. A normal call clears every failure marker first.
     */
    fun playTrack(track: Track2, navOnly: Boolean = false) {
        // A paused embed already holding this track is resumed instead of reloaded, leaving all
        // other state untouched.
        if (isPlayingFile(track)) return
        mutablePendingPlayback.value = PendingPlayback(track)
        // Clears remote now-playing info and any native stream before choosing a new source.
        // dispatchPlayback republishes the info later.
        remoteBridge.setNowPlaying(null)
        clearStream()
        if (!navOnly) {
            fallbackUsed = false
            lastLoadFailure = null
            lastFailurePath = null
            lastFailureMessage = null
            failedTrackId = null
            feedbackReporter.dismiss("playback_error")
            feedbackReporter.dismiss("playback_decode_unsupported")
            feedbackReporter.dismiss("playback_folder_access_needed")
        } else {
            feedbackReporter.dismiss("playback_error")
            feedbackReporter.dismiss("playback_decode_unsupported")
        }
        // Stop any previous file playback before loading the next track so
        // stale audio doesn't bleed through.
        playbackController.stop()
        // Fire-and-forget on syncScope. It runs regardless of which source ends up playing or
        // whether any source plays.
        syncTrackInfo(track)
        val allSources = playbackEvents.sourcesFor(track)
        // On navOnly, FILE sources are removed. Other file-like mechanisms that
        // PlaybackMechanismPolicy.isFile accepts can remain.
        val sources = allSources.filter { !(navOnly && it.mechanism == PlaybackMechanism.FILE) }
        val platformSources = sources.filter { it.mechanism != PlaybackMechanism.EXTERNAL }
        // Takes only the leading run of file-like sources. If the order is file, embed, file, only
        // the first is handed to the controller, and the later one is never tried as a file.
        val fileSources = platformSources.takeWhile { PlaybackMechanismPolicy.isFile(it.mechanism) }
        // The controller gets the whole file prefix. The track counts as played here, and
        // syncMetadata may queue analysis.
        if (fileSources.isNotEmpty()) {
            mutablePlaybackState.value = PlaybackState.IdleState
            playbackController.play(track, fileSources)
            analytics.track("track.played", "playback_source", "file")
            syncMetadata(track)
            return
        }
        // No local files; try platform sources in priority order
        for (src in platformSources) {
            val played = tryDispatchPlayback(track, src)
            if (played) return
        }
        // On the retry, surface the remembered load failure instead of a generic error.
        val failure = if (navOnly) lastLoadFailure else null
        val failurePath = if (navOnly) lastFailurePath else null
        // Reports the specific cached failure once. It then clears it, so a further navOnly replay
        // gets the generic no-source error.
        if (navOnly && failure != null) {
            val cachedFailure = PlaybackSnapshot(
                track = track,
                failurePath = failurePath,
                failureClassification = failure,
                failureMessage = lastFailureMessage,
            )
            val msg = buildFailureFeedbackFor(cachedFailure)
            feedbackReporter.report(msg)
            lastLoadFailure = null
            lastFailurePath = null
            lastFailureMessage = null
            setNowPlayingTrackFor(track)
            analytics.track(
                "track.play_failed",
                mapOf("playback_source" to "file", "reason" to PlaybackFailureText.reasonFor(failure)),
            )
            return
        }
        // Reached when every source failed, when there were no non-external sources, or on navOnly
        // with no remembered failure.
        val reason = "No playable source found for ${track.info.title}."
        feedbackReporter.report(FeedbackMessage(
            id = "playback_error",
            title = "Can\u2019t play this track",
            message = reason,
            persistent = false,
            dismissible = true,
            intent = FeedbackIntent.ERROR,
            category = "playback",
            reason = "no_playable_source",
        ))
        // Leaves an error card for the track if playbackCardsEnabled is on, otherwise returns to
        // IdleState.
        setNowPlayingTrackFor(track)
        analytics.track("track.play_failed", mapOf("reason" to "no_playable_source"))
    }

    /**
     * Plays one chosen source. It returns false if the source cannot be resolved, is external, or
     * fails to start, and clears the pending request in those cases.
     */
    fun playFromSource(track: Track2, source: TrackSource): Boolean {
        val resolved = resolveSource(source)
        if (resolved == null) {
            clearPendingPlayback(track.id)
            return false
        }
        // A narrowed copy limits the player to the chosen source. Being a new instance, it also
        // becomes the identity that dispatchPlayback compares against the pending request.
        val narrowed = track.copy(sources = listOf(source))
        // File-like sources go through playTrack so they use the native file player.
        if (PlaybackMechanismPolicy.isFile(resolved.mechanism)) {
            // playTrack does the full reset, so a stream or embed already in progress is torn down
            // there.
            playTrack(narrowed)
            return true
        }
        // This mirrors playTrack's reset, except that lastLoadFailure, the failure path and
        // message, failedTrackId and the folder-access card are kept.
        mutablePendingPlayback.value = PendingPlayback(narrowed, source)
        remoteBridge.setNowPlaying(null)
        clearStream()
        playbackController.stop()
        feedbackReporter.dismiss("playback_error")
        feedbackReporter.dismiss("playback_decode_unsupported")
        mutablePlaybackState.value = PlaybackState.IdleState
        fallbackUsed = false
        val played = tryDispatchPlayback(narrowed, resolved)
        if (!played) clearPendingPlayback(track.id)
        return played
    }

    // External sources are not playable from here.
    private fun resolveSource(source: TrackSource): PlaybackSource? {
        // The result is null when playbackEvents has no mapping for the source.
        val resolved = playbackEvents.sourceFor(source)
        return if (resolved == null || resolved.mechanism == PlaybackMechanism.EXTERNAL) {
            null
        } else {
            resolved
        }
    }

    /**
     * Returns true when playback has started or a native stream resolve is underway. Returns false
     * only when dispatchPlayback could not launch the mechanism.
     */
    private fun tryDispatchPlayback(track: Track2, playable: PlaybackSource): Boolean {
        val previouslyFailed = failedTrackId

        // Only the single track recorded in failedTrackId is barred from streaming. For example,
        // with failedTrackId 42, track 42 goes straight to the embed and track 43 still tries a
        // stream.
        val streamAttemptable =
            previouslyFailed == null || track.id != previouslyFailed

        val playedNatively =
            if (
                streamAttemptable &&
                !isTidalSource(playable) &&
                streamResolver.canResolve(playable)
            ) {
                // Returns true before resolution finishes. A later failure falls back to
                // dispatchPlayback inside the job, not to the next source in playTrack's loop.
                startStreamResolution(track, playable)
                true
            } else {
                dispatchPlayback(track, playable)
            }

        return playedNatively
    }

    // Tidal sources with a signed-in browser session use the embed instead of a native stream.
    private fun isTidalSource(playable: PlaybackSource): Boolean =
        when (playable.mechanism) {
            // Both Tidal mechanisms count only when a browser session for "tidal" is available.
            // Without one, a Tidal source can still be streamed natively if streamResolver accepts
            // it.
            PlaybackMechanism.TIDAL_EMBED,
            PlaybackMechanism.TIDAL ->
                browserSession.isAvailable("tidal")
            else ->
                false
        }

    /**
     * Shows a loading file card at once, then resolves on mainScope. Success plays the stream
     * through the controller, and failure falls back to dispatchPlayback for the same source.
     */
    private fun startStreamResolution(track: Track2, playable: PlaybackSource) {
        // Cancels any earlier resolve so that only one stream job can finish and take over
        // playback.
        clearStream()
        streamActive = true
        // Brief loading state while the stream URL is being fetched
        val artist = track.info.artists.joinToString(", ") { it.name }
        val cover = track.coverFor(playable.trackSource) ?: track.cover()
        mutablePlaybackState.value = PlaybackState.PlayingFile(
            playbackUiState = PlayerUiState(
                title = track.info.title,
                artist = artist,
                isPlaying = false,
                isLoading = true,
                cover = cover,
            ),
            track = track,
        )
        streamJob = mainScope.launch {
            when (val result = streamResolver.resolve(playable)) {
                is StreamResult.Success -> {
                    // Set only on success and before play, so readers see the streaming id as soon
                    // as the controller starts.
                    streamingTrackId = track.id
                    playbackController.play(track, playable.trackSource, result.stream)
                    analytics.track(
                        "track.played",
                        mapOf(
                            "playback_source" to sourceLabelOf(playable.trackSource.source),
                            "playback_mode" to if (result.stream.isPreview) "native_preview" else "native_full",
                        ),
                    )
                }
                is StreamResult.Failure -> {
                    // Native streaming is best-effort: fall back to the embedded player.
                    streamActive = false
                    // The logger message is built lazily, so the string is only formed if logging
                    // happens.
                    AppLogger.instance().log("PlayerViewModel") { "Native stream unavailable, using embed: ${result.reason}" }
                    // This fallback's boolean result is dropped. If the mechanism cannot launch,
                    // the state stays where launchMechanism left it.
                    dispatchPlayback(track, playable)
                }
            }
        }
    }

    /**
     * Cancels the resolve job and lowers streamActive. streamingTrackId is left as it was.
     */
    private fun clearStream() {
        streamJob?.cancel()
        streamJob = null
        streamActive = false
    }

    /**
     * Launches the mechanism, mirrors the resulting state to the remote bridge, and clears the
     * pending request on success.
     */
    private fun dispatchPlayback(track: Track2, source: PlaybackSource): Boolean {
        val started = launchMechanism(track, source)
        // The remote now-playing info is derived from whatever state launchMechanism just set.
        // That includes IdleState when the launch failed.
        remoteBridge.setNowPlaying(remoteSourceOf(mutablePlaybackState.value))
        if (started) {
            // Cleared only if the pending request holds this exact Track2 instance (===), so a
            // newer request for another track made in the meantime survives.
            mutablePendingPlayback.update { cur ->
                if (cur != null && cur.track === track) null else cur
            }
        }
        return started
    }

    /**
     * Maps each mechanism to a PlaybackState and reports whether something started. File and
     * stream mechanisms return false, because they are only played via the controller or
     * startStreamResolution.
     */
    private fun launchMechanism(track: Track2, source: PlaybackSource): Boolean {
        return when (source.mechanism) {
            PlaybackMechanism.TIDAL_EMBED -> {
                setEmbeddedLoading()
                // signedIn reflects whether a "tidal" browser session is available at launch time.
                // It is not re-read afterwards.
                mutablePlaybackState.value = PlaybackState.PlayingTidal(track, source.url, browserSession.isAvailable("tidal"))
                true
            }
            PlaybackMechanism.TIDAL -> {
                setEmbeddedLoading()
                mutablePlaybackState.value = PlaybackState.PlayingTidal(track, source.url, browserSession.isAvailable("tidal"))
                analytics.track("track.played", "playback_source", "tidal")
                true
            }
            PlaybackMechanism.FILE,
            PlaybackMechanism.REMOTE_FILE,
            PlaybackMechanism.SERVER_STREAM,
            PlaybackMechanism.DIRECT_STREAM,
            PlaybackMechanism.UNAVAILABLE -> false
            // The numeric track id comes from the source's id at the service. A non-numeric id
            // gives null, because toLongOrNull does not throw.
            PlaybackMechanism.SOUNDCLOUD_EMBED -> {
                setEmbeddedLoading()
                mutablePlaybackState.value = PlaybackState.PlayingSoundcloud(
                    track,
                    source.url,
                    source.trackSource.idAtSource.toLongOrNull(),
                )
                analytics.track("track.played", "playback_source", "soundcloud")
                true
            }
            PlaybackMechanism.SOUNDCLOUD -> {
                setEmbeddedLoading()
                // Here source.url carries the bare track id. The API track URL is built by
                // appending it, and the same id is parsed as a Long.
                val trackUrl = "https://api.soundcloud.com/tracks/" + source.url
                mutablePlaybackState.value = PlaybackState.PlayingSoundcloud(track, trackUrl, source.url.toLongOrNull())
                analytics.track("track.played", "playback_source", "soundcloud")
                true
            }
            PlaybackMechanism.EMBED -> {
                setEmbeddedLoading()
                mutablePlaybackState.value = PlaybackState.PlayingYoutube(track, source.url)
                analytics.track("track.played", "playback_source", "youtube")
                true
            }
            PlaybackMechanism.SPOTIFY -> {
                setEmbeddedLoading()
                // signedIn reflects whether a "spotify" browser session is available at launch
                // time.
                mutablePlaybackState.value = PlaybackState.PlayingSpotify(track, source.url, browserSession.isAvailable("spotify"))
                analytics.track("track.played", "playback_source", "spotify")
                true
            }
            PlaybackMechanism.APPLE -> {
                setEmbeddedLoading()
                // Apple Music counts as embedded-active for visibility and state updates, but not
                // as embedded-playable for play/pause or resume.
                mutablePlaybackState.value = PlaybackState.AppleMusicPlaying(track, source.url)
                analytics.track("track.played", "playback_source", "apple_music")
                true
            }
            PlaybackMechanism.WEB -> {
                setEmbeddedLoading()
                mutablePlaybackState.value = PlaybackState.PlayingInNewWindow(track, source.url)
                analytics.track("track.played", "playback_source", sourceLabelOf(source.trackSource.source))
                true
            }
            PlaybackMechanism.EXTERNAL -> {
                // Returns false when launcherFor gives no launcher, so playTrack moves on to the
                // next source.
                val launch = ExternalPlaybackLauncher.launcherFor(source.trackSource, feedbackReporter)
                    ?: return false
                // Playback happens outside this player, so pending is cleared and the local state
                // returns to Idle.
                launch()
                mutablePendingPlayback.value = null
                mutablePlaybackState.value = PlaybackState.IdleState
                analytics.track("track.played", "playback_source", "external")
                true
            }
        }
    }

    /**
     * Queues analysis only if the preference is on, BPM or key is missing, and a Bandcamp source
     * carries a streaming_url. It is called only for file playback in playTrack.
     */
    private fun syncMetadata(track: Track2) {
        // Gate on the metadata-sync preference.
        if (!preferences.isMetadataSyncEnabled()) return
        // Skip sync if metadata is already complete
        val needsBpm = track.info.bpm == null
        // A blank key counts as missing. For example, a bpm of 128 with an empty key still needs
        // analysis.
        val needsKey = track.info.key.isNullOrBlank()
        if (!needsBpm && !needsKey) return
        // Only analyze tracks that have a Bandcamp streaming URL.
        val bandcampDomain = track.sources.any { sr ->
            sr.source is Source.Bandcamp && sr.getMetadataWithKey("streaming_url") != null
        }
        if (!bandcampDomain) return

        trackAnalyzer.analyze(track.id)
    }

    private fun syncTrackInfo(track: Track2) {
        // Metadata sync starts only after trackSyncer.sync returns. If the first call throws, the
        // second is skipped for that launch.
        syncScope.launch {
            trackSyncer.sync(track)
            metadataSyncer.sync(track)
        }
    }

    /**
     * Shorthand for a single-property analytics event.
     */
    private fun AnalyticsTracker.track(name: String, key: String, value: String) = track(name, mapOf(key to value))

    /**
     * Several Rekordbox variants share their underlying service's label. For example,
     * RekordboxTidal reports "tidal" and RekordboxSoundcloud reports "soundcloud".
     */
    private fun sourceLabelOf(source: Source): String = when (source.type) {
        SourceType.Bandcamp -> "bandcamp"
        SourceType.Soundcloud -> "soundcloud"
        SourceType.RekordboxSoundcloud -> "soundcloud"
        SourceType.RekordboxTidal -> "tidal"
        SourceType.RekordboxBeatport -> "beatport"
        SourceType.RekordboxBeatsource -> "beatsource"
        SourceType.YouTube -> "youtube"
        SourceType.Spotify -> "spotify"
        SourceType.SpotifyCsv -> "spotify_csv"
        SourceType.Rekordbox -> "rekordbox"
        SourceType.Discogs -> "discogs"
        SourceType.AppleMusic -> "apple_music"
        SourceType.Vinyl -> "vinyl"
        SourceType.LocalFolder -> "local_folder"
        SourceType.ExternalHarddrive -> "external_harddrive"
        SourceType.USB -> "usb"
        SourceType.CD -> "cd"
        SourceType.RekordboxFile -> "rekordbox_file"
        SourceType.ITunes -> "itunes"
        SourceType.ITunesFile -> "itunes_file"
        SourceType.Tangle -> "tangle"
        SourceType.Tidal -> "tidal"
        SourceType.OpenSubsonic -> "opensubsonic"
        SourceType.Web -> "web"
    }

    /**
     * Wider than isEmbeddedPlayable because it also admits AppleMusicPlaying. It gates visibility
     * and state updates coming from the embedded UI.
     */
    private fun isEmbeddedActive(state: PlaybackState?): Boolean {
        return when (state) {
            is PlaybackState.PlayingYoutube,
            is PlaybackState.PlayingSoundcloud,
            is PlaybackState.PlayingSpotify,
            is PlaybackState.PlayingTidal,
            is PlaybackState.AppleMusicPlaying,
            -> true
            else -> false
        }
    }

    /**
     * The four variants whose embedded player accepts play/pause and resume commands.
     */
    private fun isEmbeddedPlayable(state: PlaybackState?): Boolean {
        return when (state) {
            is PlaybackState.PlayingYoutube,
            is PlaybackState.PlayingSoundcloud,
            is PlaybackState.PlayingSpotify,
            is PlaybackState.PlayingTidal,
            -> true
            else -> false
        }
    }

    // ---- Build feedback messages ----

    internal fun buildFolderAccessFeedbackFor(snapshot: PlaybackSnapshot): FeedbackMessage {
        // The folder path comes from the snapshot. When it is null, the card has no action and
        // only explains.
        val path = snapshot.folderPath
        val track = snapshot.track
        // The last path segment becomes the label. "/music/Sets/" gives "Sets", while "/" trims to
        // nothing and falls back to "this folder".
        val folderName = path?.trimEnd('/')?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
        val label = folderName?.let { "\u201c$it\u201d" } ?: "this folder"
        return FeedbackMessage(
            id = "playback_folder_access_needed",
            title = "Allow Mixdeck to play from $label",
            message = "Choose $label in the next window so Mixdeck can play its tracks. You only need to do this once.",
            persistent = true,
            actionLabel = if (path != null) "Choose folder" else null,
            onAction = if (path != null) {
                { openFolderAccessPrompt(path, track) }
            } else {
                null
            },
            intent = FeedbackIntent.WARNING,
            category = "playback",
            reason = "folder_access_needed",
        )
    }

    /**
     * Persistent until dismissed or retried. The retry action exists only when the snapshot
     * carries a track.
     */
    private fun buildServerUnreachableFeedback(url: String, track: Track2?): FeedbackMessage {
        return FeedbackMessage(
            id = "playback_error",
            title = "$url can\u2019t be reached",
            message = "It plays again when the server is back.",
            persistent = true,
            actionLabel = if (track != null) "Try again" else null,
            onAction = if (track != null) {
                { retryUnreachableTrack(track) }
            } else {
                null
            },
            intent = FeedbackIntent.ERROR,
            category = "playback",
            reason = "server_unreachable",
        )
    }

    /**
     * Dismisses the card first so it cannot be tapped twice. The picker runs on folderAccessScope,
     * which is separate from mainScope and syncScope, so stop() and clearStream() do not cancel
     * it.
     */
    private fun openFolderAccessPrompt(path: String, track: Track2?) {
        feedbackReporter.dismiss("playback_folder_access_needed")
        folderAccessScope.launch {
            showFolderAccessPrompt(path, track)
        }
    }

    /**
     * Hands this view model to FolderPicker along with the path and track.
     */
    private suspend fun showFolderAccessPrompt(path: String, track: Track2?) {
        FolderPicker(path, track, this).runPicker()
    }

    /**
     * An unreachable server URL takes precedence over any classification. Otherwise the
     * classification picks the card, and unknown kinds get the generic file error.
     */
    internal fun buildFailureFeedbackFor(snapshot: PlaybackSnapshot): FeedbackMessage {
        // The path is passed as text to PlaybackFailureText.messageFor. A null path becomes an
        // empty string rather than null.
        val detail = snapshot.path ?: ""
        val unreachableUrl = snapshot.unreachableServerUrl
        if (unreachableUrl != null) {
            return buildServerUnreachableFeedback(unreachableUrl, snapshot.track)
        }
        // Several branches share the id "playback_error", so a single dismiss of that id clears
        // whichever of those cards is showing.
        return when (snapshot.classification) {
            PlayerLoadFailureClassification.DECODE_UNSUPPORTED -> FeedbackMessage(
                id = "playback_decode_unsupported",
                title = "Format not supported",
                message = "Mixdeck can't decode this audio file, and no other source worked.",
                persistent = false,
                dismissible = true,
                intent = FeedbackIntent.ERROR,
                category = "playback",
                reason = "decode_unsupported",
            )
            // Shares the folder-access builder, including its "Choose folder" action.
            PlayerLoadFailureClassification.FOLDER_ACCESS_NEEDED -> buildFolderAccessFeedbackFor(snapshot)
            PlayerLoadFailureClassification.FILE_MISSING -> FeedbackMessage(
                id = "playback_error",
                title = "File not found",
                message = PlaybackFailureText.messageFor(detail),
                persistent = false,
                dismissible = true,
                intent = FeedbackIntent.ERROR,
                category = "playback",
                reason = "file_missing",
            )
            PlayerLoadFailureClassification.LINE_UNAVAILABLE -> FeedbackMessage(
                id = "playback_error",
                title = "Audio unavailable",
                message = PlaybackFailureText.messageFor(detail),
                persistent = false,
                dismissible = true,
                intent = FeedbackIntent.ERROR,
                category = "playback",
                reason = "line_unavailable",
            )
            else -> FeedbackMessage(
                id = "playback_error",
                title = "Can\u2019t play this track",
                message = PlaybackFailureText.messageFor(detail),
                persistent = false,
                dismissible = true,
                intent = FeedbackIntent.ERROR,
                category = "playback",
                reason = "file_playback_error",
            )
        }
    }

    /**
     * A full playTrack, not navOnly, so all remembered failures and stream bans are cleared before
     * retrying.
     */
    private fun retryUnreachableTrack(track: Track2) {
        feedbackReporter.dismiss("playback_error")
        playTrack(track)
    }

    // A remembered (track, source) awaiting source-selection completion.
    data class PendingPlayback(val track: Track2, val source: TrackSource? = null)

    /**
     * The UI branches on this. IdleState means nothing is playing here. PlayingFile covers native
     * file and stream playback and the error card. The other variants name the embedded or
     * external player holding the track.
     */
    sealed interface PlaybackState {
        data object IdleState : PlaybackState

        data class WebPlayback(
            val track: Track2,
            val url: String,
        ) : PlaybackState

        data class AppleMusicPlaying(
            val track: Track2,
            val trackId: String,
        ) : PlaybackState

        /**
         * The track is nullable, unlike the other variants. The playbackUiState carries the
         * loading flag or error message.
         */
        data class PlayingFile(
            val playbackUiState: PlayerUiState,
            val track: Track2?,
        ) : PlaybackState

        data class PlayingInNewWindow(
            val track: Track2,
            val url: String,
        ) : PlaybackState

        /**
         * A null trackId means the source's id at the service was not numeric.
         */
        data class PlayingSoundcloud(
            val track: Track2,
            val trackUrl: String,
            val trackId: Long?,
        ) : PlaybackState

        /**
         * Records whether a "spotify" browser session was available when playback was launched.
         */
        data class PlayingSpotify(
            val track: Track2,
            val trackId: String,
            val signedIn: Boolean,
        ) : PlaybackState

        /**
         * Built for both TIDAL and TIDAL_EMBED mechanisms.
         */
        data class PlayingTidal(
            val track: Track2,
            val trackId: String,
            val signedIn: Boolean,
        ) : PlaybackState

        /**
         * Built from the EMBED mechanism, which passes source.url as the videoId.
         */
        data class PlayingYoutube(
            val track: Track2,
            val videoId: String,
        ) : PlaybackState
    }
}
