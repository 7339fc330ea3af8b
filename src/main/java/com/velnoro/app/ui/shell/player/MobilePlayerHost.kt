/*
 * Builds the full-screen mobile player by collecting the player, queue, navigator, remote-bridge
 * and optional Play On flows, then reducing them into one MobilePlayerUiState through a chain of
 * plain functions. The chain starts from the pending track or the mapped playback state, adds
 * queue flags, lets Play On override or gate device picking, trims picking to cases with real
 * targets, and finally applies the embed fill. Transport callbacks go either to the Play On
 * controller or to the local seek and queue controllers, depending on whether a Play On status is
 * shown. Local remembered flags open the queue sheet and the device sheet, and the inspector
 * receives the track resolved from pending, playing or loaded state.
 */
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
import com.velnoro.p3.playback.playon.RemotePlayback
import com.velnoro.p3.playback.queue.PlaybackQueue
import com.velnoro.mobilestreaming.playback.remote.MobileStreamingUiState
import com.velnoro.player.ui.components.isPlayOnAvailable
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.mobile.ui.shell.host.LocalCompactSearchReturns
import com.velnoro.mobile.ui.shell.host.ContentSlot
import com.velnoro.mobile.ui.shell.host.LocalShellHostState
import com.velnoro.mobile.ui.shell.host.LocalOpenItem
import com.velnoro.mobile.ui.shell.host.LocalSubmitSearch
import com.velnoro.mobile.ui.shell.host.LocalNavigatorSlot
import com.velnoro.mobile.ui.shell.host.ReportQueueOpen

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
    // The playback state, the pending request and the remote bridge are all read from this one
    // service object.
    val player = deps.appServices
    val connections = deps.tracksNavigator
    val compactSearchReturns = LocalCompactSearchReturns.current
    val playback by player.playbackState.collectAsState()
    val pending by player.pendingPlayback.collectAsState()
    val queueController = deps.playbackQueue
    val queue by queueController.queue.collectAsState()
    // The queue's current index is passed to the queue sheet model as its last argument, next to
    // the skip samples.
    val queueRevision by queueController.currentIndex.collectAsState()
    val skipSamples by queueController.skipSamples.collectAsState()
    val tracks by connections.folderState.collectAsState()
    val remote by player.remoteBridge.state.collectAsState()
    val hostState = LocalShellHostState.current
    val searchOverride = LocalSubmitSearch.current
    val playerEmbedSlot = LocalNavigatorSlot.current
    var queueOpen by remember { mutableStateOf(false) }
    val openOverride = LocalOpenItem.current
    var pickerOpen by remember { mutableStateOf(false) }
    // Each inspector tap increments this counter and the inspector receives the number, so two
    // taps in a row still give two distinct values.
    var inspectorRequests by remember { mutableIntStateOf(0) }

    // Play On state only counts while the controller reports an active session.
    val playOnActive = playOnController?.isAvailable?.collectAsState()?.value ?: false
    // The status is still collected while inactive, but takeIf turns it into null, so later checks
    // only need a null test.
    val playOnStatus = playOnController?.remotePlayback?.collectAsState()?.value?.takeIf { playOnActive }
    // Targets collapse to an empty list when the controller is missing or inactive, so hasTargets
    // cannot count stale targets.
    val playOnTargets = (playOnController?.targets?.collectAsState()?.value ?: emptyList())
        .takeIf { playOnActive } ?: emptyList()

    // Keyed on the flag, so each time the sheet goes from closed to open the "queue" screen is
    // reported once.
    LaunchedEffect(queueOpen) {
        if (queueOpen) deps.trackScreen("queue")
    }
    // Each composition passes the current sheet flag to the shell host state.
    ReportQueueOpen(hostState, queueOpen)

    // Close the queue sheet as soon as a pane is pushed on top of the player.
    val stackDepth = hostState?.stackDepth ?: 0
    // Re-runs only when the depth changes, and dropping back to zero does not reopen the sheet.
    LaunchedEffect(stackDepth) {
        if (stackDepth > 0) queueOpen = false
    }

    // A pending request wins, so a track that was requested but has not started yet shows as
    // loading instead of the previous playback.
    val local = pending?.let { fromPendingPlayback(it) } ?: fromPlaybackState(playback, remote)
    val withQueue = withQueueItem(local, queue)
    // The Play On status replaces the local view only when nothing is pending and local playback
    // is idle.
    val showPlayOnStatus = playOnStatus != null && pending == null &&
        playback == PlayerViewModel.PlaybackState.IdleState
    val playOnAvailable = isPlayOnAvailable()

    // Fetch the remote device list once device picking becomes possible.
    val remoteCanPickDevice = remote.active && remote.canPickDevice
    // Keyed on the boolean, so the fetch runs when picking becomes possible, and it is skipped
    // when a device list (non-null) is already present.
    LaunchedEffect(remoteCanPickDevice) {
        if (remoteCanPickDevice && remote.devices == null) {
            player.remoteBridge.requestDevices()
        }
    }
    // For example, with no Play On targets and a remote device list that holds only this player,
    // hasTargets is false.
    val hasTargets = playOnTargets.isNotEmpty() ||
        (remoteCanPickDevice && (remote.devices ?: emptyList()).any { !it.isThisPlayer })

    val color = mobileEmbedFill(playback)
    // Order matters: a shown Play On status replaces the whole state, an active Play On with a
    // title turns picking on, and an unavailable Play On turns it off. withDevicePicker then keeps
    // picking only with targets or an active device. For example, Play On active with title "X",
    // no targets and no playingOnDevice gives true and then false. The status branch always sets
    // playingOnDevice, so that branch stays pickable.
    val withPlayOn = withDevicePicker(
        when {
            playOnStatus != null && showPlayOnStatus -> fromPlayOnStatus(playOnStatus)
            playOnActive && withQueue.title.isNotBlank() -> withQueue.copy(canPickDevice = true)
            !playOnAvailable -> withQueue.copy(canPickDevice = false)
            else -> withQueue
        },
        hasTargets,
    )
    // The fill colour is applied only when an embed viewport is shown; other states keep their
    // default.
    val state = if (withPlayOn.showEmbedViewport) withPlayOn.copy(embedFill = color) else withPlayOn

    // The id is taken only when exactly one track is selected; with zero or several selected it is
    // null and nothing is loaded.
    val selectedId = tracks.selectedTrackIds.singleOrNull()
    // Starts from launchTrack and re-runs when the keys change; a launch track always beats
    // loading the selected id.
    val loadedTrack by produceState(launchTrack, selectedId, launchTrack) {
        value = launchTrack ?: selectedId?.let { connections.loadTrackById(it) }
    }
    // The inspector prefers the pending track, then the playing track, then the loaded one.
    val current = resolveTrack(
        pending = pending,
        state = playback,
        autoplay = loadedTrack,
    )

    // When the slot changes or the host leaves the composition, the previous slot's content is
    // cleared.
    DisposableEffect(playerEmbedSlot) { PlayerHostDisposable(playerEmbedSlot) }

    // Remembered per player so that the same seek controller survives recompositions.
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
        val embedContent = playerEmbedSlot?.content
        // The callback is null when no track is resolved.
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
            onClose = { hostState?.closeModal() },
            footer = embedContent,
            onDevices = {
                player.remoteBridge.requestDevices()
                pickerOpen = true
            },
            content = {
                MobilePlayerInspector(
                    deps,
                    current,
                    { query ->
                        if (searchOverride != null) {
                            // With a search override present, the query is only forwarded and the
                            // modal stays open.
                            searchOverride(query)
                        } else {
                            onSelect(query)
                            // Without an override, the query goes to onSelect and the player modal
                            // is closed.
                            hostState?.closeModal()
                        }
                    },
                    onClose,
                    { query -> openOverride?.invoke(query) },
                    inspectorRequests,
                )
            },
            header = {
                CompactFullPlayerHeader(remember(queue) { toHeaderData(queue) })
            },
            onShowInspector = onShowInspector,
        )

        if (pickerOpen) {
            // Connecting a remote device and choosing a Play On target both close the sheet; the
            // last argument allows remote device picking only while the remote session can pick
            // and no Play On status is shown.
            MobileDeviceSheet(
                remote.devices,
                { device ->
                    player.remoteBridge.connectDevice(device)
                    pickerOpen = false
                },
                { pickerOpen = false },
                playOnTargets,
                { target ->
                    playOnController?.selectTarget(target)
                    pickerOpen = false
                },
                remote.active && remote.canPickDevice && !showPlayOnStatus,
            )
        }

        if (queueOpen) {
            // A null queue yields a zero-sized model; items and ranges are fetched through the
            // controller references instead of being copied in.
            MobileQueueSheet(
                MobileQueueSheetUiModel(
                    queue?.label,
                    queue?.size ?: 0,
                    queue?.currentIndex ?: 0,
                    queue?.remainingCount ?: 0,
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
    /**
     * The slot is cleared on dispose, so the content is not left behind after this host.
     */
    override fun dispose() {
        slot?.content = null
    }
}

/** UI state for a track that is being moved to a Play On target. */
fun fromPlayOnStatus(status: RemotePlayback): MobilePlayerUiState = MobilePlayerUiState(
    title = status.title ?: "Moving to " + status.deviceName + "\u2026",
    artist = status.artist ?: "",
    isPlaying = status.isPlaying,
    isLoading = status.isMoving,
    playingOnDevice = "Tangle on " + status.deviceName,
    canPickDevice = true,
    hasPrevious = true,
    hasNext = status.upNext > 0,
)

/** Play On stays available only when there is something to pick or a device is already in use. */
fun withDevicePicker(state: MobilePlayerUiState, hasTargets: Boolean): MobilePlayerUiState = state.copy(
    canPickDevice = state.canPickDevice && (hasTargets || state.playingOnDevice != null),
)

/**
 * Sets hasQueue when there is a title or an embed viewport, and always overwrites hasPrevious and
 * hasNext from the queue; both are false when the queue is null.
 */
fun withQueueItem(state: MobilePlayerUiState, queue: PlaybackQueue?): MobilePlayerUiState = state.copy(
    hasQueue = state.title.isNotBlank() || state.showEmbedViewport,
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
 * File playback copies its UI state, and seeking is disabled while an error message is present.
 * YouTube and SoundCloud become Video embeds whose transport mirrors the remote session. Spotify
 * gets Spotify artwork only when signed in. Tidal is mirrored when signed in and static otherwise,
 * but always gets Tidal artwork. Apple Music, web playback and new-window playback are static
 * embeds.
 */
fun fromPlaybackState(
    state: PlayerViewModel.PlaybackState,
    remote: MobileStreamingUiState,
): MobilePlayerUiState = when (state) {
    is PlayerViewModel.PlaybackState.PlayingFile -> MobilePlayerUiState(
        title = state.playbackUiState.title,
        artist = state.playbackUiState.artist,
        isPlaying = state.playbackUiState.isPlaying,
        isLoading = state.playbackUiState.isLoading,
        progressMillis = state.playbackUiState.progressMillis,
        durationMillis = state.playbackUiState.durationMillis,
        cover = state.playbackUiState.cover,
        isBandcamp = state.playbackUiState.isBandcamp,
        isPreview = state.playbackUiState.isPreview,
        canSeek = state.playbackUiState.errorMessage == null,
        errorMessage = state.playbackUiState.errorMessage,
    )
    is PlayerViewModel.PlaybackState.PlayingYoutube ->
        embedState(state.track, remote, MobileEmbedViewport.Video)
    is PlayerViewModel.PlaybackState.PlayingSoundcloud ->
        embedState(state.track, remote, MobileEmbedViewport.Video)
    is PlayerViewModel.PlaybackState.PlayingSpotify -> {
        val base = embedState(state.track, remote, MobileEmbedViewport.SpotifyCard)
        // The Spotify artwork source is applied only for a signed-in user; otherwise the base
        // embed state is kept unchanged.
        if (state.signedIn) base.copy(artworkSource = SourceKind.Spotify) else base
    }
    is PlayerViewModel.PlaybackState.PlayingTidal -> (
        if (state.signedIn) embedState(state.track, remote, MobileEmbedViewport.TidalCard)
        else staticEmbedState(state.track, MobileEmbedViewport.TidalCard)
        ).copy(artworkSource = SourceKind.Tidal)
    is PlayerViewModel.PlaybackState.AppleMusicPlaying ->
        staticEmbedState(state.track, MobileEmbedViewport.AppleMusicCard)
    is PlayerViewModel.PlaybackState.WebPlayback ->
        staticEmbedState(state.track, MobileEmbedViewport.Video)
    is PlayerViewModel.PlaybackState.PlayingInNewWindow ->
        staticEmbedState(state.track, MobileEmbedViewport.Video)
    // Idle maps to the default state, whose blank title later leaves hasQueue false unless an
    // embed viewport is shown.
    PlayerViewModel.PlaybackState.IdleState -> MobilePlayerUiState()
}

/** An embed whose transport is mirrored from the remote playback state while it is active. */
private fun embedState(
    track: Track2,
    remote: MobileStreamingUiState,
    viewport: MobileEmbedViewport,
): MobilePlayerUiState = MobilePlayerUiState(
    title = track.metadata.title,
    artist = track.metadata.artists.joinToString(", ") { it.name },
    isPlaying = if (remote.active) remote.isPlaying else true,
    isLoading = if (remote.active) remote.isLoading else true,
    progressMillis = if (remote.active) remote.positionMs else 0L,
    progressReportedAtMillis = if (remote.active) remote.positionReportedAtMs else 0L,
    playingOnDevice = if (remote.active) remote.otherDevice else null,
    canPickDevice = remote.active && remote.canPickDevice,
    durationMillis = if (remote.active) remote.durationMs else 0L,
    canSeek = remote.active && remote.canSeek,
    cover = track.cover,
    errorMessage = remote.errorCode?.let { embedErrorMessage(it) },
    showEmbedViewport = true,
    embedViewport = viewport,
)

/** An embed that is controlled only from inside the embed itself. */
private fun staticEmbedState(track: Track2, viewport: MobileEmbedViewport): MobilePlayerUiState =
    MobilePlayerUiState(
        title = track.metadata.title,
        artist = track.metadata.artists.joinToString(", ") { it.name },
        isPlaying = false,
        canSeek = false,
        controlsInEmbed = true,
        showEmbedViewport = true,
        embedViewport = viewport,
    )

/** Maps an embed error code to a user-facing message. */
fun embedErrorMessage(code: String): String = when {
    // The specific YouTube codes come before the "yt_" prefix fallback; for example "yt_150" gets
    // the owner message, while "yt_2" falls through to the generic YouTube message.
    code == "yt_101" || code == "yt_150" -> "The owner doesn't allow this video to play outside YouTube."
    code == "yt_100" -> "This video is unavailable."
    code == "yt_153" -> "YouTube rejected the embed. Try again."
    code.startsWith("yt_") -> "YouTube couldn't play this video."
    // Any other code, including unknown SoundCloud ones, gets the generic message.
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
 * Every non-idle state carries a track, so a null result here means idle.
 */
fun trackOf(state: PlayerViewModel.PlaybackState): Track2? = when (state) {
    is PlayerViewModel.PlaybackState.PlayingYoutube -> state.track
    is PlayerViewModel.PlaybackState.PlayingSoundcloud -> state.track
    is PlayerViewModel.PlaybackState.PlayingSpotify -> state.track
    is PlayerViewModel.PlaybackState.PlayingTidal -> state.track
    is PlayerViewModel.PlaybackState.AppleMusicPlaying -> state.track
    is PlayerViewModel.PlaybackState.WebPlayback -> state.track
    is PlayerViewModel.PlaybackState.PlayingInNewWindow -> state.track
    is PlayerViewModel.PlaybackState.PlayingFile -> state.track
    // Returning null lets resolveTrack fall through to the loaded track.
    PlayerViewModel.PlaybackState.IdleState -> null
}
