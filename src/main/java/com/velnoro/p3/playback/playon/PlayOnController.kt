package com.velnoro.p3.playback.playon

import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.api.playon.PlayOnControl
import com.velnoro.p3.api.playon.PlayOnDeviceDto
import com.velnoro.p3.api.playon.PlayOnHandOver
import com.velnoro.p3.api.playon.PlayOnStatus
import com.velnoro.p3.api.playon.PlayOnTransfer
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.bandcampdownloads.PlayOnDevice
import com.velnoro.p3.platform.playon.NetworkClient
import com.velnoro.p3.platform.playon.NetworkMonitor
import com.velnoro.p3.platform.playon.PlayOnIncoming
import com.velnoro.p3.playback.queue.PlaybackQueue
import com.velnoro.p3.playback.queue.PlaybackQueueController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The local device's Play On role: hands what is playing here to another device, takes over playback
 * handed to this device, and reports this device's now-playing status over the [networkClient].
 */
class PlayOnController(
    private val networkClient: NetworkClient,
    private val networkMonitor: NetworkMonitor,
    private val playerViewModel: PlayerViewModel,
    private val queueController: PlaybackQueueController,
    private val trackRepository: TagRepository,
    private val feedbackReporter: FeedbackSink,
    private val scope: CoroutineScope,
    private val preferences: AppLogger,
) {
    // ---------------------------------------------------------------------------
    // Play state
    // ---------------------------------------------------------------------------

    private val state = MutableStateFlow<RemotePlayback?>(null)

    /** The remote device this device's playback was handed to, if any. */
    val remotePlayback: StateFlow<RemotePlayback?> = state.asStateFlow()

    // ---------------------------------------------------------------------------
    // Local playing state  (a non-null value means this device is playing)
    // ---------------------------------------------------------------------------

    private val anyPlayingAudio: StateFlow<LocalPlayback?> = combine(
        playerViewModel.playbackState,
        playerViewModel.playbackController.playbackState,
        playerViewModel.embeddedState,
        playerViewModel.remoteBridge.state,
        playerViewModel.pendingPlayback,
    ) { _, _, _, _, _ ->
        // Read afresh, the pending request first: the player publishes a file's state before it
        // drops the pending request, and the flows' emissions can arrive here in the other order,
        // which would read as nothing playing in between (and end a hand-over's reports).
        val pending = playerViewModel.pendingPlayback.value
        toLocalPlayback(
            playerViewModel.playbackState.value,
            playerViewModel.playbackController.playbackState.value,
            playerViewModel.embeddedState.value,
            playerViewModel.remoteBridge.state.value,
            pending,
        )
    }.distinctUntilChanged().stateIn(scope, SharingStarted.Eagerly, null)

    // ---------------------------------------------------------------------------
    // Device list
    // ---------------------------------------------------------------------------

    /** This device and the connected devices, for the caller to show in the Play On sheet. */
    val targets: StateFlow<List<PlayOnTarget>> = combine(
        networkClient.realtimeData(),
        state,
        anyPlayingAudio,
    ) { remoteDevices, playOnRemote, localPlaying ->
        toPlayOnTargets(
            PlayOnDeviceDto(networkClient.deviceId, networkClient.deviceName, networkClient.deviceType),
            remoteDevices,
            playOnRemote?.deviceId,
            localPlaying != null,
        )
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    // ---------------------------------------------------------------------------
    // Internal state
    // ---------------------------------------------------------------------------

    /** The device that handed playback to this one and gets our status reports. */
    private var reportToDeviceId: String? = null

    /** Whether local playback has started since the last received transfer. */
    private var playbackStarted: Boolean = false

    /** Whether a status has been broadcast for the current local playback. */
    private var hasReportedReachable: Boolean = false

    /** The last device that reported it was playing, with that status. */
    private var lastPlayingStatus: Pair<String, PlayOnStatus>? = null

    /** Position to seek to once received playback is running. */
    private var pendingSeekMs: Long? = null

    /** Timeout for a pending hand-over. */
    private var shouldQueue: Job? = null

    init {
        // Connect before collecting, so incoming messages and local changes are handled from the
        // start.
        networkClient.connect()
        scope.launch {
            networkClient.incoming().collect(::onReceived)
        }
        scope.launch {
            // Every local playback change drives status reporting and remote pausing in
            // onLocalChanged.
            anyPlayingAudio.collect(::onLocalChanged)
        }
    }

    // ---------------------------------------------------------------------------
    // Connection state
    // ---------------------------------------------------------------------------

    /** Whether we have a connection to any other device. */
    val isAvailable: StateFlow<Boolean>
        get() = networkClient.connectionState

    /**
     * Send playback to another device — or, tapping this device, reclaim playback from the device it was
     * handed to. With nothing playing here, a remote session is moved to the selected device instead.
     */
    fun selectTarget(target: PlayOnTarget) {
        val device = target.device
        val currentState = state.value
        // Selecting this device (the active one) only reclaims playback from a remote; with no
        // remote it does nothing.
        if (device.isActive) {
            if (currentState != null) {
                reclaimPlayback(currentState)
            }
        } else if (anyPlayingAudio.value != null) {
            sendBackPlayback(device)
        } else if (currentState != null && currentState.deviceId != device.id) {
            // With nothing playing here, the current remote device is asked to hand its session
            // straight to the selected one.
            networkClient.sendControl(currentState.deviceId, PlayOnHandOver(device.id))
            setStateWithTimeout(
                RemotePlayback(
                    device.id,
                    device.name,
                    currentState.title,
                    currentState.artist,
                    currentState.isPlaying,
                    currentState.upNext,
                    true,
                ),
            )
        }
    }

    /** Toggle play/pause on the current remote target. */
    fun togglePlayPause() {
        val current = state.value ?: return
        // The toggle is shown at once; the target's next status corrects it.
        state.value = current.copy(isPlaying = !current.isPlaying)
        // The action comes from the state before the toggle: playing sends "pause".
        val action = if (current.isPlaying) "pause" else "play"
        networkClient.sendControl(current.deviceId, PlayOnControl(action = action))
    }

    /** Skip to the next track on the current remote target. */
    fun next() {
        sendControl("next")
    }

    /** Skip to the previous track on the current remote target. */
    fun previous() {
        sendControl("previous")
    }

    /** Send a transport command to the current remote target. */
    private fun sendControl(action: String) {
        val current = state.value ?: return
        networkClient.sendControl(current.deviceId, PlayOnControl(action = action))
    }

    /** Ask the remote device to hand playback back to this one. */
    private fun reclaimPlayback(current: RemotePlayback) {
        // A false return means the message couldn't be sent, so no hand-over is started.
        if (!networkClient.sendControl(current.deviceId, PlayOnHandOver(networkClient.deviceId))) {
            reportUnreachable(current.deviceName)
            return
        }
        setStateWithTimeout(current.copy(isMoving = true))
    }

    // ---------------------------------------------------------------------------
    // Local playback
    // ---------------------------------------------------------------------------

    /**
     * Transfer the currently-playing local audio and its queue to [target], stopping it here.
     * @param target         The device to play on
     * @param packageRemote  If non-null, the device that handed playback to us and asked for it back; it
     *                       receives the status reports instead of this device
     */
    private fun sendBackPlayback(
        target: PlayOnDevice,
        packageRemote: String? = null,
    ) {
        val localState = anyPlayingAudio.value ?: return
        // The queue goes with the transfer only when it still belongs to the playing track;
        // otherwise just the single track is sent.
        val queue = queueController.queue.value?.takeIf { it.currentTrackId == localState.track.id }
        // The position is kept only while actually playing; paused or other states start the
        // target at 0.
        val startPosition = if (localState.isFile && localState.isPlaying) {
            playerViewModel.playbackController.playbackState.value.positionMs
        } else {
            0L
        }

        // Report the target as playing straight away; its own status confirms it later.
        if (packageRemote == null) {
            setStateWithTimeout(
                RemotePlayback(
                    target.id,
                    target.name,
                    localState.track.info.title,
                    localState.artist,
                    true,
                    queue?.remainingCount ?: 0,
                    true,
                ),
            )
        }
        // A device we were playing for, other than the target, is told that playback stopped here.
        reportToDeviceId
            ?.takeIf { packageRemote == null && it != target.id }
            ?.let { networkClient.sendControl(it, PlayOnStatus()) }
        // reportToDeviceId is cleared before stopping, so the resulting null local state goes
        // through publishStatus instead of to the old report device.
        reportToDeviceId = null
        playerViewModel.stop()

        scope.launch {
            val transfer = buildTransfer(
                localState.track,
                queue,
                startPosition,
                packageRemote ?: networkClient.deviceId,
            )
            // A transfer with no sendable tracks and a failed send are treated alike. The
            // optimistic state is dropped only if this call set it.
            if (transfer == null || !networkClient.sendControl(target.id, transfer)) {
                if (packageRemote == null) {
                    state.value = null
                }
                reportUnreachable(target.name)
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------

    /** Build the transfer for [track2] and up to 150 queued tracks around it; null if none can be sent. */
    private suspend fun buildTransfer(
        track2: Track2,
        queue: PlaybackQueue?,
        startPosition: Long,
        reportTo: String,
    ): PlayOnTransfer? {
        // At most 150 track ids are taken, starting from the queue's current index.
        val queueTrackIds = queue?.order?.trackIds(queue.currentIndex, 150) ?: listOf(track2.id)
        // The playing track is added by hand, so it is in the map even if the repository doesn't
        // return it.
        val tracksById = trackRepository.getTracksByIds(queueTrackIds) + (track2.id to track2)

        val orderedTracks = queueTrackIds.mapNotNull { trackId ->
            tracksById[trackId]?.let { networkMonitor.toPlayOnTrack(it) }
        }

        // null tells the caller that nothing could be sent, and the send is skipped.
        if (orderedTracks.isEmpty()) return null

        return PlayOnTransfer(
            queue?.label ?: track2.info.title,
            orderedTracks,
            0,
            startPosition,
            reportTo,
        )
    }

    /** Handle a message from another device. */
    private suspend fun onReceived(incoming: PlayOnIncoming) {
        val from = incoming.from
        when (val body = incoming.body) {
            is PlayOnTransfer -> receiveTransfer(from, body)
            is PlayOnHandOver -> {
                val device = findDevice(body.deviceId)
                // The hand-over target must be in the device list; otherwise the requester gets an
                // empty status, meaning nothing is playing here.
                if (anyPlayingAudio.value != null && device != null) {
                    sendBackPlayback(device, from)
                } else {
                    networkClient.sendControl(from, PlayOnStatus())
                }
            }
            is PlayOnControl -> if (anyPlayingAudio.value != null) {
                applyControl(body.action)
            }
            is PlayOnStatus -> onStatus(from, body)
        }
    }

    /**
     * Start playing a transfer here. Tracks not found in the local library are skipped; if none is
     * found, the reporting device (or this one) is told there is nothing to play.
     */
    private suspend fun receiveTransfer(from: String, transfer: PlayOnTransfer) {
        // A transfer naming this device as its report target is playback handed back to us, so
        // reportTo becomes null and status goes out as a broadcast rather than as a report to
        // ourselves.
        val reportTo = (transfer.reportTo ?: from).takeIf { it != networkClient.deviceId }
        // Clear the remote target and cancel its timeout before local playback starts. Otherwise
        // onLocalChanged would send that device a pause, and the timer could still report it as
        // unreachable.
        state.value = null
        shouldQueue?.cancel()

        // The current track is looked up on its own, so pendingSeekMs can tell whether it was
        // found. Unresolvable tracks are dropped, so the first playable one becomes the start.
        val currentTrackId = transfer.tracks.getOrNull(transfer.index)?.let { networkMonitor.toLocalTrackId(it) }
        val trackIds = listOfNotNull(currentTrackId) +
            transfer.tracks.drop(transfer.index + 1).mapNotNull { networkMonitor.toLocalTrackId(it) }
        val track = trackIds.firstOrNull()?.let { trackRepository.getTrackById(it) }

        if (track == null) {
            if (reportTo != null) {
                networkClient.sendControl(reportTo, PlayOnStatus(nothingToPlay = true))
            } else {
                reportPlayFailure("here")
            }
            return
        }

        // These must be set before queueController.play, because the local changes that play
        // triggers are reported to reportToDeviceId.
        reportToDeviceId = reportTo
        playbackStarted = false
        // Only resume mid-track when the transferred track itself was found.
        pendingSeekMs = transfer.positionMs.takeIf { it > 3000L && currentTrackId != null }
        // Index 0 is right because trackIds starts with the first track that resolved here.
        queueController.play(track, 0, transfer.label) { trackIds }
    }

    /** Apply a transport command from the device we are playing for. */
    private fun applyControl(action: String) {
        val local = anyPlayingAudio.value ?: return
        when (action) {
            "previous" -> queueController.skipToPrevious()
            "next" -> queueController.skipToNext()
            "play" -> if (!local.isPlaying) {
                playerViewModel.togglePlayPause()
            }
            "pause" -> if (local.isPlaying) {
                playerViewModel.togglePlayPause()
            }
        }
    }

    /** Apply a status report; reports from the current remote target update [playState]. */
    private fun onStatus(from: String, status: PlayOnStatus) {
        // Only the latest playing device is remembered. A non-playing status clears it only when
        // it comes from that same device, the current target too, so a device that stopped is not
        // followed later.
        if (status.title != null && status.playing) {
            lastPlayingStatus = from to status
        } else if (lastPlayingStatus?.first == from) {
            lastPlayingStatus = null
        }
        val current = state.value
        if (current != null && current.deviceId == from) {
            // nothingToPlay means the target had none of the tracks, so the session ends with user
            // feedback.
            if (status.nothingToPlay) {
                state.value = null
                reportPlayFailure("on ${current.deviceName}")
            } else if (status.title == null) {
                state.value = null
            } else {
                // A titled status confirms the hand-over, so the timeout is cancelled and isMoving
                // cleared.
                shouldQueue?.cancel()
                state.value = current.copy(
                    title = status.title,
                    artist = status.artist,
                    isPlaying = status.playing,
                    upNext = status.upNext,
                    isMoving = false,
                )
            }
            return
        }
        // Statuses from devices other than the current target are handled separately.
        onOtherDeviceStatus(from, status)
    }

    /**
     * A status from a device that isn't the current target: remember the last playing one, and follow it
     * when nothing is playing here and no hand-over is pending.
     */
    private fun onOtherDeviceStatus(from: String, status: PlayOnStatus) {
        if (status.title != null && status.playing) {
            // Another device's playback is only followed when no hand-over is pending and nothing
            // plays here. This keeps a stray status from taking over an active session.
            if (state.value?.isMoving != true && anyPlayingAudio.value?.isPlaying != true) {
                val device = findDevice(from) ?: return
                shouldQueue?.cancel()
                reportToDeviceId = null
                // Paused local audio is stopped so this device doesn't count as playing alongside
                // the followed remote.
                if (anyPlayingAudio.value != null) {
                    playerViewModel.stop()
                }
                state.value = RemotePlayback(
                    from,
                    device.name,
                    status.title,
                    status.artist,
                    status.playing,
                    status.upNext,
                )
            }
        }
    }

    /** React to a change of what is playing on this device. */
    private fun onLocalChanged(local: LocalPlayback?) {
        // Once nothing is playing or reporting here, start following the last remote device that
        // said it was playing.
        val remoteBefore = state.value
        if (local?.isPlaying != true && remoteBefore == null && reportToDeviceId == null) {
            lastPlayingStatus?.let { (from, status) -> onOtherDeviceStatus(from, status) }
        }
        // Local playback started while a remote device was playing: pause that device.
        remoteBefore?.takeIf { local != null && !it.isMoving }?.let { current ->
            networkClient.sendControl(current.deviceId, PlayOnControl("pause"))
            state.value = null
        }

        // Seeking waits until playback is both playing and ready, so the position is applied once.
        // The pending value is cleared before seeking so later updates don't repeat it. Playback
        // handed back to this device reports to no one, and is sought all the same.
        pendingSeekMs?.let { position ->
            if (local != null && local.isPlaying && local.isReady) {
                pendingSeekMs = null
                playerViewModel.seekTo(position)
            }
        }
        val reportTo = reportToDeviceId
        if (reportTo == null) {
            publishStatus(local)
            return
        }
        if (local == null) {
            // Right after a transfer, local playback can still be null before the player starts.
            // Without this guard, the sender would be told that playback stopped before it began.
            if (!playbackStarted) return
            reportToDeviceId = null
            networkClient.sendControl(reportTo, PlayOnStatus())
            return
        }
        playbackStarted = true
        networkClient.sendControl(reportTo, playOnStatus(local))
    }

    /** Broadcast the local now-playing status, or clear it once playback here has ended. */
    private fun publishStatus(local: LocalPlayback?) {
        if (local == null) {
            if (hasReportedReachable) {
                // A null recipient broadcasts. The empty "stopped" status is sent only if a
                // playing status was broadcast before, so idle devices stay quiet.
                networkClient.sendControl(null, PlayOnStatus())
            }
            hasReportedReachable = false
            return
        }
        hasReportedReachable = true
        networkClient.sendControl(null, playOnStatus(local))
    }

    /** Status describing [local], with the number of tracks up next when the queue belongs to it. */
    private fun playOnStatus(local: LocalPlayback): PlayOnStatus = PlayOnStatus(
        local.track.info.title,
        local.artist,
        local.isPlaying,
        queueController.queue.value
            ?.takeIf { it.currentTrackId == local.track.id }
            ?.remainingCount ?: 0,
    )

    /**
     * Set [newState]; if it is still a pending hand-over to the same device after the grace period,
     * clear it and report the device as unreachable.
     */
    private fun setStateWithTimeout(newState: RemotePlayback) {
        state.value = newState
        shouldQueue?.cancel()
        // Each call replaces the previous timer, so only the latest hand-over can time out.
        shouldQueue = scope.launch {
            delay(handBackGraceMs)
            val value = state.value
            // The state is cleared only if it is still the same unconfirmed hand-over. A confirmed
            // or replaced state is left alone.
            if (value?.isMoving == true && value.deviceId == newState.deviceId) {
                state.value = null
                reportUnreachable(newState.deviceName)
            }
        }
    }

    /** The listed device with the given id, if any. */
    private fun findDevice(deviceId: String): PlayOnDevice? =
        targets.value.firstOrNull { t -> t.device.id == deviceId }?.device

    /** None of the transferred tracks could be played — surface user feedback. */
    private fun reportPlayFailure(remoteDeviceName: String) {
        val title = "Couldn't play $remoteDeviceName"
        val message = "None of these tracks are in Tangle " +
            (if (remoteDeviceName == "here") "on this device" else "there") + "."
        feedbackReporter.report(
            FeedbackMessage(
                source = "play-on",
                title = title,
                message = message,
                dismissible = true,
                intent = FeedbackIntent.ERROR,
            ),
        )
    }

    /** Could not reach (or not hand over to) a device — surface user feedback. */
    private fun reportUnreachable(deviceName: String) {
        preferences.log("TanglePlayOn") { "Play on: no answer from a device" }
        val title = "Couldn't reach $deviceName"

        feedbackReporter.report(
            FeedbackMessage(
                source = "play-on",
                title = title,
                message = "Check that Tangle is open there and online, then try again.",
                dismissible = true,
                intent = FeedbackIntent.ERROR,
            ),
        )
    }

    private companion object {
        /** How long a hand-over may stay unconfirmed. */
        const val handBackGraceMs = 15_000L
    }
}
