package com.velnoro.p3.playback.playon

import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.api.playon.PlayOnDeviceDto
import com.velnoro.p3.domain.playback.PlaybackSnapshot
import com.velnoro.mobilestreaming.playback.remote.MobileStreamingUiState
import com.velnoro.player.ui.components.EmbeddedPlaybackState
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownload
import com.velnoro.p3.platform.bandcampdownloads.ChangeReviewItem

/**
 * Fold the player's playback collaborators into one row model.
 *
 * A [pending] playback takes precedence over the current playback state.
 */
fun toLocalPlayback(
    playbackState: PlayerViewModel.PlaybackState,
    snapshot: PlaybackSnapshot,
    embeddedState: EmbeddedPlaybackState,
    remote: MobileStreamingUiState,
    pending: PlayerViewModel.PendingPlayback?,
): LocalPlayback? {
    // A pending playback always counts as playing, not yet ready, and never as file playback,
    // whatever the other inputs say.
    pending?.let { return LocalPlayback(it.track, true, false, isReady = false) }
    // Only the streaming sources below use this flag. A file reads the snapshot, and the
    // new-window state is always playing.
    val playing =
        if (remote.active) {
            remote.isPlaying
        } else {
            // Any embedded state other than Paused or Ended counts as playing.
            embeddedState != EmbeddedPlaybackState.Paused &&
            embeddedState != EmbeddedPlaybackState.Ended
        }
    return when (playbackState) {
        // Idle and web playback produce no row.
        PlayerViewModel.PlaybackState.IdleState -> null
        is PlayerViewModel.PlaybackState.PlayingFile -> {
            // The snapshot's track wins. If both are null, no row is produced.
            val track = snapshot.track ?: playbackState.track
            // Buffering is shown as playing so the row does not flicker while loading.
            track?.let { LocalPlayback(it, snapshot.isPlaying || snapshot.isBuffering, true, !snapshot.isBuffering) }
        }
        is PlayerViewModel.PlaybackState.PlayingYoutube ->
            LocalPlayback(playbackState.track, playing, false)
        is PlayerViewModel.PlaybackState.PlayingSoundcloud ->
            LocalPlayback(playbackState.track, playing, false)
        is PlayerViewModel.PlaybackState.PlayingSpotify ->
            LocalPlayback(playbackState.track, playing, false)
        is PlayerViewModel.PlaybackState.PlayingTidal ->
            LocalPlayback(playbackState.track, playing, false)
        is PlayerViewModel.PlaybackState.AppleMusicPlaying ->
            LocalPlayback(playbackState.track, playing, false)
        is PlayerViewModel.PlaybackState.WebPlayback -> null
        is PlayerViewModel.PlaybackState.PlayingInNewWindow ->
            LocalPlayback(playbackState.track, true, false)
    }
}

/**
 * "This device" first, then every other registered device, with the selected
 * id - or this device when nothing is selected and [localAvailable] holds -
 * carrying the check.
 */
fun toPlayOnTargets(
    dto: PlayOnDeviceDto,
    list: List<PlayOnDeviceDto>,
    selectedId: String?,
    localAvailable: Boolean,
): List<PlayOnTarget> {
    // This device is checked only when no id is selected and local playback is available.
    val browser = PlayOnTarget(
        device = toDevice(dto, true),
        isActive = selectedId == null && localAvailable,
    )
    // Every entry whose id equals selectedId is checked, so duplicate ids would all be checked.
    val registered =
        list.map { PlayOnTarget(device = toDevice(it, false), isActive = it.deviceId == selectedId) }
    // This device always comes first, followed by the devices in the input order.
    return listOf(browser) + registered
}

private fun toDevice(
    dto: PlayOnDeviceDto,
    isThisDevice: Boolean,
): BandcampDownload {
    val deviceId = dto.deviceId
    val name = dto.name
    val isMobile = ChangeReviewItem.mobilePlatforms().contains(dto.platform)
    // A null or blank name falls back to "Phone" for mobile platforms and "Computer" otherwise.
    val label = name?.takeIf(String::isNotBlank) ?: if (isMobile) "Phone" else "Computer"
    val mobile = ChangeReviewItem.mobilePlatforms().contains(dto.platform)
    return BandcampDownload(deviceId, label, isThisDevice, mobile)
}
