package com.velnoro.player.ui.components

import com.velnoro.mobilestreaming.playback.remote.RemoteCommand.ConnectDevice
import com.velnoro.mobilestreaming.playback.remote.RemoteCommand.ListDevices
import com.velnoro.mobilestreaming.playback.remote.RemoteDevice
import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackCodec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * State holder for the **Play on** device picker. Incoming `mobileRemote*`
 * messages are fed in through [onMessage]; command scripts for the desktop
 * are emitted on [events], and the picker's [state] is exposed as a flow.
 */
class DevicePickerModel {

    data class State(
        /** Whether a remote is attached. */
        val attached: Boolean = false,
        /** The name of the currently-chosen device, or null = this computer. */
        val otherDevice: String? = null,
        val devices: List<RemoteDevice>? = null,
        val pickerOpen: Boolean = false,
        val chosenDevice: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Outgoing command scripts for the desktop. */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: Flow<String> = _events

    /** Marks the remote as attached. */
    fun attach() {
        _state.update { it.copy(attached = true) }
    }

    /** Resets the picker state, keeping only the chosen device. */
    fun detach() {
        // Everything else, including a picker left open and the device list, returns to the
        // defaults; only chosenDevice survives a detach.
        _state.update { State(chosenDevice = it.chosenDevice) }
    }

    /** Open the Play-on sheet and request a fresh device list. */
    fun openPicker() {
        _state.update { it.copy(pickerOpen = true) }
        // Reusing selectDesktop means every open starts from a null device list, so the sheet
        // shows the loading hint until a fresh list arrives.
        selectDesktop()
    }

    /** Clear the device list and ask the desktop for it again. */
    fun selectDesktop() {
        _state.update { it.copy(devices = null) }
        // tryEmit never suspends; with room for 8 buffered scripts, a further request is dropped
        // while no collector drains them.
        _events.tryEmit(RemotePlaybackCodec.buildCommandScript(ListDevices("desktop")))
    }

    fun closePicker() {
        _state.update { it.copy(pickerOpen = false) }
    }

    /**
     * Choose a device row. The choice is reflected in the state right away and
     * a connect command is sent to the desktop; a later `mobileRemoteDevice`
     * message overwrites the other device in [onMessage].
     */
    fun selectDevice(device: RemoteDevice) {
        // Picking this player stores null for both names, meaning this computer; any other row
        // stores its name in both fields.
        _state.update {
            it.copy(
                pickerOpen = false,
                otherDevice = if (device.isThisPlayer) null else device.name,
                devices = it.devices?.map { d -> d.copy(isActive = d == device) },
                chosenDevice = if (device.isThisPlayer) null else device.name,
            )
        }
        // The state already reflects the choice before the connect script is queued, so the UI
        // changes even if the emit is dropped.
        _events.tryEmit(RemotePlaybackCodec.buildCommandScript(ConnectDevice("desktop", device)))
    }

    /**
     * Payloads arriving from the desktop. Handles the `mobileRemoteDevices` /
     * `mobileRemoteDevice` message types; other types are ignored.
     */
    fun onMessage(type: String, base64: String) {
        when (type) {
            "mobileRemoteDevices" -> {
                // A payload that cannot be parsed leaves the state untouched rather than clearing
                // the list.
                val (_, devices) = RemotePlaybackCodec.parseDevices(base64) ?: return
                _state.update { it.copy(devices = devices) }
            }
            "mobileRemoteDevice" -> {
                // Only the part after the pipe is kept as the device name; input without a pipe is
                // ignored.
                val (_, name) = RemotePlaybackCodec.splitAtPipe(base64) ?: return
                _state.update { it.copy(otherDevice = name) }
            }
        }
    }

    companion object
}
