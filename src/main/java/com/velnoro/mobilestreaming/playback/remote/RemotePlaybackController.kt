package com.velnoro.mobilestreaming.playback.remote

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.abs

/**
 * Mirrors a remote streaming session in [state] and turns user actions into the commands
 * published on [events]. It is fed with the rig's status reports and the user's actions.
 */
class RemotePlaybackController(private val nowMillis: () -> Long) {

    private val mutableState = MutableStateFlow(MobileStreamingUiState())
    val state: StateFlow<MobileStreamingUiState> = mutableState.asStateFlow()

    /**
     * tryEmit never suspends; with 32 buffered slots and no subscriber lag, a full buffer drops
     * the command.
     */
    private val mutableEvents = MutableSharedFlow<RemoteCommand>(extraBufferCapacity = 32)
    val events: SharedFlow<RemoteCommand> = mutableEvents.asSharedFlow()

    /** Current session id, or null when nothing is being streamed. */
    private var sessionId: String? = null

    private var sessionCounter = 0
    private var targetDevice: String? = null
    private var sourceId: String? = null
    private var pendingPlaying: Boolean? = null
    private var retryCount = 0
    private var lastCommandAtMs = 0L
    private var seekTargetMs: Long? = null
    private var seekSentAtMs = 0L
    private var playbackInfo: RemotePlaybackStatus? = null
    private var statusReportedAtMs = 0L
    private var unsynced = false
    private var devices: List<RemoteDevice>? = null
    private var otherDevice: String? = null
    private var spotifyMode = false
    private var chosenDevice: String? = null

    fun hasSession(): Boolean = sessionId != null

    /** Open a new session for [source] and return its id. */
    fun startSession(source: RemotePlayerSource?): String {
        // Ids come from a counter, so a new session never reuses an old id and late events for
        // ended sessions are rejected.
        val id = "s${++sessionCounter}"
        sessionId = id
        unsynced = false
        if (source != null) {
            sourceId = source.resourcePath
            targetDevice = source.id
        }
        // A null source also clears Spotify mode, while the previous target device and source are
        // kept.
        spotifyMode = source?.webPlayerServiceId == "spotify"
        devices = null
        chosenDevice = null
        playbackInfo = null
        otherDevice = null
        seekTargetMs = null
        pendingPlaying = true
        lastCommandAtMs = nowMillis()
        retryCount = 0
        publish()
        return id
    }

    /** The player's own source changed. Follow it by loading its target into the session. */
    fun onContextUpdated(source: RemotePlayerSource?) {
        if (source == null) {
            targetDevice = null
            setUnsynced(true)
            return
        }
        // Same device and resource as the session already carries: only the sync flag changes, and
        // no Load is sent.
        if (source.id == targetDevice && source.resourcePath == sourceId) {
            setUnsynced(false)
            return
        }
        // The target device is only taken over after this check, so reports for the target still
        // streaming in the session keep being accepted.
        if (sessionId != null && source.resourcePath != sourceId) {
            // A source other than the session's one is only flagged as not in sync.
            if (unsynced) publish() else setUnsynced(true)
            return
        }
        targetDevice = source.id
        playbackInfo = null
        seekTargetMs = null
        val id = sessionId ?: return
        unsynced = false
        pendingPlaying = true
        retryCount = 0
        emit(RemoteCommand.Load(id, source.id))
        publish()
    }

    /** What the player now plays, as a remote source; null when it has nothing the rig can carry. */
    fun setNowPlaying(source: RemotePlayerSource?) = onContextUpdated(source)

    fun streamingState(): StateFlow<MobileStreamingUiState> = state

    /** Drop the current session; events for it are ignored from now on. */
    fun endSession(id: String) {
        if (sessionId != id) return
        sessionId = null
        sourceId = null
        playbackInfo = null
        otherDevice = null
        devices = null
        chosenDevice = null
        spotifyMode = false
        pendingPlaying = null
        seekTargetMs = null
        publish()
    }

    /** Flip the rig between playing and paused (no-op without a session). */
    fun togglePlaying(): Boolean {
        if (sessionId == null) return false
        // Flips the state as shown, which may be a still-pending wish rather than the rig's
        // reported phase.
        setPlaying(!state.value.isPlaying)
        return true
    }

    fun setPlaying(playing: Boolean): Boolean {
        val id = sessionId ?: return false
        pendingPlaying = playing
        retryCount = 0
        emit(RemoteCommand.SetPlaying(id, playing))
        publish()
        return true
    }

    fun seekTo(positionMs: Long): Boolean {
        val id = sessionId ?: return false
        val duration = playbackInfo?.durationMs ?: 0L
        // Without a known duration only the lower bound applies; e.g. a seek to 90 000 ms on a 60
        // 000 ms track becomes 60 000.
        val target = if (duration > 0) positionMs.coerceIn(0, duration) else positionMs.coerceAtLeast(0)
        seekTargetMs = target
        seekSentAtMs = nowMillis()
        // Sent without emit, so a seek does not push back the play/pause retry timer.
        mutableEvents.tryEmit(RemoteCommand.Seek(id, target))
        publish()
        return true
    }

    /** Apply a status report from the rig. Reports for other sessions or media are ignored. */
    fun onPlaybackStatus(status: RemotePlaybackStatus): Boolean {
        val id = sessionId ?: return false
        if (status.session != id) return false
        // A null sourceId in a report is accepted; only a mismatched one is dropped, which keeps
        // reports for the previous target out after onContextUpdated.
        if (status.sourceId != null && status.sourceId != targetDevice) return false
        playbackInfo = status
        val now = nowMillis()
        statusReportedAtMs = now
        retryPendingPlaying(id, status, now)
        seekTargetMs?.let { target ->
            if (abs(status.positionMs - target) <= 2_500 || now - seekSentAtMs >= 4_000) {
                seekTargetMs = null
            }
        }
        publish()
        return true
    }

    /** Ask the rig for the devices it can target (Spotify sessions). */
    fun requestDevices(): Boolean {
        val id = sessionId ?: return false
        if (!spotifyMode) return false
        devices = null
        publish()
        mutableEvents.tryEmit(RemoteCommand.ListDevices(id))
        return true
    }

    /** The rig's device list arrived. Ignored once the session has ended. */
    fun setDevices(session: String, list: List<RemoteDevice>) {
        if (sessionId != session) return
        devices = list
        publish()
    }

    /** Push playback to [device]. */
    fun connectDevice(device: RemoteDevice): Boolean {
        val id = sessionId ?: return false
        if (!spotifyMode) return false
        otherDevice = if (device.isThisPlayer) null else device.name
        chosenDevice = otherDevice
        // Marks the picked entry active and clears the others; a null list stays null until the
        // listing arrives.
        devices = devices?.map { it.copy(isActive = it.name == device.name && it.isThisPlayer == device.isThisPlayer) }
        publish()
        mutableEvents.tryEmit(RemoteCommand.ConnectDevice(id, device))
        return true
    }

    /** The rig reports which other device is playing, if any. */
    fun setOtherDevice(session: String, deviceName: String?) {
        if (sessionId != session || otherDevice == deviceName) return
        otherDevice = deviceName
        publish()
    }

    // --- Internals -------------------------------------------------------------------------

    private fun retryPendingPlaying(id: String, status: RemotePlaybackStatus, nowMs: Long) {
        // Retries only while a play/pause wish is outstanding. An error or a matching phase
        // settles it; otherwise a command is resent at most every 1.2 s, up to five times, after
        // which the wish is dropped once the rig is no longer in a transient phase.
        val wanted = pendingPlaying ?: return
        when {
            status.phase == RemotePlaybackPhase.Error -> pendingPlaying = null
            status.phase.matchesPlaying(wanted) -> {
                pendingPlaying = null
                retryCount = 0
            }
            // Any command sent through emit resets lastCommandAtMs, so a fresh Load or SetPlaying
            // also delays the next retry.
            nowMs - lastCommandAtMs < RETRY_INTERVAL_MS -> Unit
            retryCount < MAX_RETRIES -> {
                retryCount += 1
                emit(RemoteCommand.SetPlaying(id, wanted))
            }
            !status.phase.isTransient() -> {
                pendingPlaying = null
                retryCount = 0
            }
        }
    }

    private fun emit(command: RemoteCommand) {
        lastCommandAtMs = nowMillis()
        mutableEvents.tryEmit(command)
    }

    private fun setUnsynced(value: Boolean) {
        if (unsynced == value) return
        unsynced = value
        publish()
    }

    private fun publish() {
        // With no session the UI falls back to all defaults, whatever stale fields remain.
        if (sessionId == null) {
            mutableState.value = MobileStreamingUiState()
            return
        }
        val info = playbackInfo
        val phase = info?.phase ?: RemotePlaybackPhase.Loading
        val duration = info?.durationMs ?: 0L
        // The outstanding wish wins over the reported phase, so a toggle shows at once rather than
        // after the rig's next report.
        val intended = pendingPlaying ?: phase.isPlaying()
        mutableState.value = MobileStreamingUiState(
            active = true,
            isPlaying = intended,
            isLoading = phase == RemotePlaybackPhase.Loading || (phase == RemotePlaybackPhase.Buffering && pendingPlaying != false),
            positionMs = seekTargetMs ?: info?.positionMs ?: 0L,
            positionReportedAtMs = if (seekTargetMs != null) seekSentAtMs else statusReportedAtMs,
            durationMs = duration,
            canSeek = duration > 0 && phase != RemotePlaybackPhase.Error,
            errorCode = if (phase == RemotePlaybackPhase.Error) info?.errorCode else null,
            isPreview = info?.isPreview ?: false,
            playsCurrentTrack = !unsynced,
            otherDevice = otherDevice,
            canPickDevice = spotifyMode,
            devices = devices,
            chosenDevice = chosenDevice,
        )
    }

    companion object {
        private const val MAX_RETRIES = 5
        private const val RETRY_INTERVAL_MS = 1_200L
    }
}
