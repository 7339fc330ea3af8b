package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.playback.playon.PlayOnController
import com.velnoro.p3.playback.playon.PlayOnStatus
import com.velnoro.p3.playback.queue.PlaybackQueue
import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackState
import com.velnoro.player.ui.components.isPlayOnAvailable
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.mobile.ui.shell.host.CompactSearchReturnsLocal
import com.velnoro.mobile.ui.shell.host.ContentSlot
import com.velnoro.mobile.ui.shell.host.HostLocals
import com.velnoro.mobile.ui.shell.host.OnOpenLocal
import com.velnoro.mobile.ui.shell.host.OnSearchLocal
import com.velnoro.mobile.ui.shell.host.PlayerEmbedSlotLocal
import com.velnoro.mobile.ui.shell.host.SheetOpenEffect

/**
 * Mobile player host. Hosts [MobilePlayerScreen] and maps the player view-model
 * state into its [MobilePlayerUiState], together with the queue sheet and the
 * device picker sheet.
 */
@Composable
fun MobilePlayerHost(
    deps: TracksScreenDependencies,
    onSelect: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    /** A track handed over at launch; used as the initial inspector track. */
    launchTrack: Track2? = null,
    /** Play On target control; null = no Play On targets. */
    playOnController: PlayOnController? = null,
) {
    val player = deps.appServices
    val connections = deps.tracksNavigator
    val compactSearchReturns = CompactSearchReturnsLocal.current
    val playback by player.playbackState.collectAsState()
    val pending by player.pendingPlayback.collectAsState()
    val queueController = deps.playbackQueue
    val queue by queueController.queue.collectAsState()
    val queueRevision by queueController.revision.collectAsState()
    val skipSamples by queueController.skipSamples.collectAsState()
    val tracks by connections.playlistState.collectAsState()
    val remote by player.remoteBridge.state.collectAsState()
    val hostState = HostLocals.current
    val searchOverride = OnSearchLocal.current
    val playerEmbedSlot = PlayerEmbedSlotLocal.current
    var queueOpen by remember { mutableStateOf(false) }
    val openOverride = OnOpenLocal.current
    var pickerOpen by remember { mutableStateOf(false) }
    var inspectorRequests by remember { mutableIntStateOf(0) }

    // Play On state only counts while the controller reports an active session.
    val playOnActive = playOnController?.isActive?.collectAsState()?.value ?: false
    val playOnStatus = playOnController?.status?.collectAsState()?.value?.takeIf { playOnActive }
    val playOnTargets = (playOnController?.targets?.collectAsState()?.value ?: emptyList())
        .takeIf { playOnActive } ?: emptyList()

    LaunchedEffect(queueOpen) {
        if (queueOpen) deps.showQueue("queue")
    }
    SheetOpenEffect(hostState, queueOpen)

    // Close the queue sheet as soon as a pane is pushed on top of the player.
    val stackDepth = hostState?.stackDepth ?: 0
    LaunchedEffect(stackDepth) {
        if (stackDepth > 0) queueOpen = false
    }

    // A pending request takes precedence over the current playback state, so a newly tapped track
    // shows as loading at once instead of still showing the previous track.
    val local = pending?.let { fromPendingPlayback(it) } ?: fromPlaybackState(playback, remote)
    val withQueue = withQueueItem(local, queue)
    // The Play On status replaces the local view only when nothing is pending and local playback
    // is Idle; once anything starts locally, the local state shows again.
    val showPlayOnStatus = playOnStatus != null && pending == null &&
        playback == PlayerViewModel.PlaybackState.Idle
    val playOnAvailable = isPlayOnAvailable()

    // Fetch the remote device list once device picking becomes possible.
    val remoteCanPickDevice = remote.isActive && remote.canPickDevice
    LaunchedEffect(remoteCanPickDevice) {
        // This fetches the devices only when the list has never been loaded (null). An empty list
        // counts as loaded and does not trigger another fetch. The effect runs again only when
        // remoteCanPickDevice flips.
        if (remoteCanPickDevice && remote.devices == null) {
            player.remoteBridge.refreshDevices()
        }
    }
    // Remote devices count only when picking is possible and at least one is available. Play On
    // targets are already empty unless a session is active.
    val hasTargets = playOnTargets.isNotEmpty() ||
        (remoteCanPickDevice && (remote.devices ?: emptyList()).any { it.isAvailable })

    val color = providerColor(playback)
    // Order matters: the Play On status view wins over the local view, and an active session turns
    // on canPlayOn only when there is a title. withDevicePicker then turns canPlayOn off again if
    // there is nothing to pick and no device label.
    val withPlayOn = withDevicePicker(
        when {
            playOnStatus != null && showPlayOnStatus -> fromPlayOnStatus(playOnStatus)
            playOnActive && withQueue.title.isNotBlank() -> withQueue.copy(canPlayOn = true)
            !playOnAvailable -> withQueue.copy(canPlayOn = false)
            else -> withQueue
        },
        hasTargets,
    )
    // Only embeds get the provider colour. Other states keep the default value of embedColor.
    val state = if (withPlayOn.isEmbed) withPlayOn.copy(embedColor = color) else withPlayOn

    val selectedId = tracks.selectedIds.singleOrNull()
    // The keys restart the producer when the launch track or the single selection changes. The
    // launch track always wins, and loadTrack runs only when there is none. If zero or several ids
    // are selected, selectedId is null and nothing loads.
    val loadedTrack by produceState(launchTrack, selectedId, launchTrack) {
        value = launchTrack ?: selectedId?.let { connections.loadTrack(it) }
    }
    // The pending track is checked first, then the playback track, then the loaded track, so the
    // inspector follows what is actually starting or playing before it falls back to the
    // selection.
    val current = resolveTrack(
        pending = pending,
        state = playback,
        autoplay = loadedTrack,
    )

    DisposableEffect(playerEmbedSlot) { PlayerHostDisposable(playerEmbedSlot) }

    val seekController = remember(player) {
        PlayerSeekController(player.remoteBridge, player::onPlayPause, player::onSeek)
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // While a Play On status is shown, transport controls go to the Play On target.
        val onPlayPause: () -> Unit =
            if (showPlayOnStatus && playOnController != null) playOnController::togglePlayPause
            else seekController::onPlayPause
        val onPrevious: () -> Unit =
            if (showPlayOnStatus && playOnController != null) playOnController::previous
            else queueController::previous
        val onNext: () -> Unit =
            if (showPlayOnStatus && playOnController != null) playOnController::next
            else queueController::next
        val bottomInset = hostState?.bottomInset ?: 0
        val embedContent = playerEmbedSlot?.content
        // Null rather than a no-op lambda, so the screen can tell there is no track to inspect.
        // Each call bumps the counter, which the inspector receives as inspectorRequests.
        val onShowInspector: (() -> Unit)? =
            if (current != null) {
                { inspectorRequests++ }
            } else {
                null
            }
        MobilePlayerScreen(
            state = state,
            onPlayPause = onPlayPause,
            onSeek = { fraction -> seekController.seekTo(state, fraction) },
            onQueue = { queueOpen = true },
            onPrevious = onPrevious,
            onNext = onNext,
            bottomInset = bottomInset,
            onBack = { hostState?.dismiss() },
            embedContent = embedContent,
            onPlayOn = {
                player.remoteBridge.refreshDevices()
                pickerOpen = true
            },
            inspector = {
                MobilePlayerInspector(
                    deps,
                    current,
                    { query ->
                        if (searchOverride != null) {
                            searchOverride(query)
                        } else {
                            onSelect(query)
                            hostState?.dismiss()
                        }
                    },
                    onClose,
                    { query -> openOverride?.invoke(query) },
                    inspectorRequests,
                )
            },
            header = {
                CompactPlayingFrom(remember(queue) { playingFromModel(queue) })
            },
            onShowInspector = onShowInspector,
        )

        if (pickerOpen) {
            DevicePickerSheet(
                remote.devices,
                { device ->
                    player.remoteBridge.selectDevice(device)
                    // Selecting a device or target closes the picker in the same callback, so the
                    // sheet does not stay open over the new state.
                    pickerOpen = false
                },
                { pickerOpen = false },
                playOnTargets,
                { target ->
                    playOnController?.selectTarget(target)
                    pickerOpen = false
                },
                remote.isActive && remote.canPickDevice && !showPlayOnStatus,
            )
        }

        if (queueOpen) {
            MobileQueueSheet(
                MobileQueueSheetUiModel(
                    queue?.sourceName,
                    queue?.size ?: 0,
                    queue?.currentIndex ?: 0,
                    queue?.loadedCount ?: 0,
                    skipSamples,
                    queueRevision,
                ),
                queueController::itemAt,
                queueController::loadRange,
                queueController::playAt,
                queueController::setSkipSamples,
                { queueOpen = false },
            )
        }
    }
}

/** Clears the embed slot content when the host leaves the composition. */
private class PlayerHostDisposable(
    private val slot: ContentSlot?,
) : DisposableEffectResult {
    override fun dispose() {
        // This clears the slot the effect was keyed on, so when the slot changes, the previous
        // slot is emptied before the new effect runs.
        slot?.content = null
    }
}

/** UI state for a track that is being moved to a Play On target. */
fun fromPlayOnStatus(status: PlayOnStatus): MobilePlayerUiState = MobilePlayerUiState(
    title = status.title ?: "Moving to " + status.targetName + "\u2026",
    artist = status.artist ?: "",
    isPlaying = status.isPlaying,
    isLoading = status.isBuffering,
    playOnLabel = "Tangle on " + status.targetName,
    canPlayOn = true,
    hasPrevious = true,
    hasNext = status.remaining > 0,
)

/** Play On stays available only when there is something to pick or a device is already in use. */
fun withDevicePicker(state: MobilePlayerUiState, hasTargets: Boolean): MobilePlayerUiState = state.copy(
    canPlayOn = state.canPlayOn && (hasTargets || state.playOnLabel != null),
)

/**
 * The queue sheet is enabled for any titled track or embed. The previous and next flags always
 * come from the queue and overwrite what the state builders set; with no queue, both are false.
 */
fun withQueueItem(state: MobilePlayerUiState, queue: PlaybackQueue?): MobilePlayerUiState = state.copy(
    queueEnabled = state.title.isNotBlank() || state.isEmbed,
    hasPrevious = queue?.hasPrevious ?: false,
    hasNext = queue?.hasNext ?: false,
)

/** UI state for a track that was requested but has not started yet. */
fun fromPendingPlayback(pending: PlayerViewModel.PendingPlayback): MobilePlayerUiState = MobilePlayerUiState(
    title = pending.track.metadata.title,
    artist = pending.track.metadata.artists.joinToString(", ") { it.name },
    isLoading = true,
    cover = pending.source?.let { pending.track.coverFor(it) } ?: pending.track.cover,
)

/**
 * Each playback variant maps to one UI shape: local playback fills every transport field;
 * connected embeds mirror the remote bridge; and static embeds leave control to the embed itself.
 */
fun fromPlaybackState(
    state: PlayerViewModel.PlaybackState,
    remote: RemotePlaybackState,
): MobilePlayerUiState = when (state) {
    is PlayerViewModel.PlaybackState.Local -> MobilePlayerUiState(
        title = state.local.title,
        artist = state.local.artist,
        isPlaying = state.local.isPlaying,
        isLoading = state.local.isLoading,
        positionMs = state.local.positionMs,
        durationMs = state.local.durationMs,
        cover = state.local.cover,
        isFavorite = state.local.isFavorite,
        canSeek = state.local.error == null,
        canRetry = state.local.canRetry,
        errorMessage = state.local.error,
    )
    is PlayerViewModel.PlaybackState.VideoEmbed ->
        embedState(state.track, remote, MobileEmbedViewport.Video)
    is PlayerViewModel.PlaybackState.WidgetEmbed ->
        embedState(state.track, remote, MobileEmbedViewport.Video)
    is PlayerViewModel.PlaybackState.Spotify -> {
        // Both branches use the same remote-mirrored state. The connection flag only adds the
        // Spotify source badge.
        val base = embedState(state.track, remote, MobileEmbedViewport.SpotifyCard)
        if (state.isConnected) base.copy(sourceKind = SourceKind.Spotify, showSourceBadge = true) else base
    }
    is PlayerViewModel.PlaybackState.Tidal -> (
        if (state.isConnected) embedState(state.track, remote, MobileEmbedViewport.TidalCard)
        else staticEmbedState(state.track, MobileEmbedViewport.TidalCard)
        ).copy(sourceKind = SourceKind.Tidal)
    is PlayerViewModel.PlaybackState.AppleMusic ->
        staticEmbedState(state.track, MobileEmbedViewport.AppleMusicCard)
    is PlayerViewModel.PlaybackState.Resolving -> MobilePlayerUiState(
        title = state.track.metadata.title,
        artist = state.track.metadata.artists.joinToString(", ") { it.name },
    )
    is PlayerViewModel.PlaybackState.PreviewEmbed ->
        staticEmbedState(state.track, MobileEmbedViewport.Video)
    // Idle maps to an empty state. It has a blank title, so withQueueItem disables the queue for
    // it.
    PlayerViewModel.PlaybackState.Idle -> MobilePlayerUiState()
}

/** An embed whose transport is mirrored from the remote playback state while it is active. */
private fun embedState(
    track: Track2,
    remote: RemotePlaybackState,
    viewport: MobileEmbedViewport,
): MobilePlayerUiState = MobilePlayerUiState(
    title = track.metadata.title,
    artist = track.metadata.artists.joinToString(", ") { it.name },
    isPlaying = if (remote.isActive) remote.isPlaying else true,
    isLoading = if (remote.isActive) remote.isLoading else true,
    positionMs = if (remote.isActive) remote.positionMs else 0L,
    bufferedMs = if (remote.isActive) remote.bufferedMs else 0L,
    playOnLabel = if (remote.isActive) remote.deviceName else null,
    canPlayOn = remote.isActive && remote.canPickDevice,
    durationMs = if (remote.isActive) remote.durationMs else 0L,
    canSeek = remote.isActive && remote.canSeek,
    canRetry = remote.isActive && remote.canRetry,
    cover = track.cover,
    errorMessage = remote.errorCode?.let { embedErrorMessage(it) },
    isEmbed = true,
    embedViewport = viewport,
)

/** An embed that is controlled only from inside the embed itself. */
private fun staticEmbedState(track: Track2, viewport: MobileEmbedViewport): MobilePlayerUiState =
    MobilePlayerUiState(
        title = track.metadata.title,
        artist = track.metadata.artists.joinToString(", ") { it.name },
        isPlaying = false,
        canSeek = false,
        isEmbed = true,
        controlsInEmbed = true,
        embedViewport = viewport,
    )

/** Maps an embed error code to a user-facing message. */
fun embedErrorMessage(code: String): String = when {
    // Specific codes are checked first. Any other "yt_" code falls through to the generic YouTube
    // message, and unknown codes get the generic fallback.
    code == "yt_101" || code == "yt_150" -> "The owner doesn't allow this video to play outside YouTube."
    code == "yt_100" -> "This video is unavailable."
    code == "yt_153" -> "YouTube rejected the embed. Try again."
    code.startsWith("yt_") -> "YouTube couldn't play this video."
    code == "sc_error" || code == "sc_api_unavailable" -> "SoundCloud couldn't play this track."
    else -> "This track couldn't be played."
}

/** The pending track wins, then the track of the playback state, then [autoplay]. */
fun resolveTrack(
    pending: PlayerViewModel.PendingPlayback?,
    state: PlayerViewModel.PlaybackState,
    autoplay: Track2?,
): Track2? = pending?.track ?: trackOf(state) ?: autoplay

/**
 * The Local case also yields its track. Only Idle has no track, so resolveTrack falls back to
 * autoplay only when nothing is pending and the player is Idle.
 */
fun trackOf(state: PlayerViewModel.PlaybackState): Track2? = when (state) {
    is PlayerViewModel.PlaybackState.VideoEmbed -> state.track
    is PlayerViewModel.PlaybackState.WidgetEmbed -> state.track
    is PlayerViewModel.PlaybackState.Spotify -> state.track
    is PlayerViewModel.PlaybackState.Tidal -> state.track
    is PlayerViewModel.PlaybackState.AppleMusic -> state.track
    is PlayerViewModel.PlaybackState.Resolving -> state.track
    is PlayerViewModel.PlaybackState.PreviewEmbed -> state.track
    is PlayerViewModel.PlaybackState.Local -> state.track
    PlayerViewModel.PlaybackState.Idle -> null
}
