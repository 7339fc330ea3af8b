package com.velnoro.p3.api.playon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A device signed in to the account, as the server lists it for Play On; [platform] as "linux", "ios", ... */
@Serializable
data class PlayOnDeviceDto(val deviceId: String, val name: String?, val platform: String)

/** What one device sends another (or, with no recipient, all the account's other devices) through the server. */
@Serializable
sealed interface PlayOnMessage

/** A transport command for the device playing: "play", "pause", "next" or "previous". */
@Serializable
@SerialName("control")
data class PlayOnControl(val action: String) : PlayOnMessage

/** Asks the device playing to hand its playback to device [deviceId]. */
@Serializable
@SerialName("handOver")
data class PlayOnHandOver(val deviceId: String) : PlayOnMessage

/** What a device plays; no [title] when nothing plays there, [nothingToPlay] when a transfer had no track it holds. */
@Serializable
@SerialName("status")
data class PlayOnStatus(
    val title: String? = null,
    val artist: String? = null,
    val playing: Boolean = false,
    val upNext: Int = 0,
    val nothingToPlay: Boolean = false,
) : PlayOnMessage

/** Playback handed to a device: [tracks] from [index] on, at [positionMs], its statuses reported to [reportTo]. */
@Serializable
@SerialName("transfer")
data class PlayOnTransfer(
    val label: String,
    val tracks: List<PlayOnTrack>,
    val index: Int,
    val positionMs: Long,
    val reportTo: String?,
) : PlayOnMessage

/** A track as another device can find it in its own library: the places it is at ([sources]) and its names. */
@Serializable
data class PlayOnTrack(val title: String, val artist: String, val sources: List<PlayOnTrackSource>)

/** A track's place at a kind of source ([type], a SourceType's name) under the id it has there. */
@Serializable
data class PlayOnTrackSource(val type: String, val idAtSource: String)
