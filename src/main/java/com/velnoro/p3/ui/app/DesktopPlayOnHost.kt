/*
 * Composes the desktop Play On UI from a PlayOnController and a DevicePickerModel, and draws
 * nothing while the controller reports it unavailable. The caller owns the mini-player and picker
 * visibility flags, and this code asks for picker changes only through onPickerVisibleChange. The
 * mini-player's last action opens the picker, and a choice or dismissal in the picker closes it.
 */
package com.velnoro.p3.ui.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.playback.playon.PlayOnController
import com.velnoro.player.ui.components.DevicePickerModel
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.app.ui.shell.player.DesktopPlayOnPicker
import com.velnoro.app.ui.shell.player.DesktopRemoteMiniPlayer

/**
 * Desktop Play On host — remote mini-player popup plus the target and
 * device picker.
 */
@Composable
fun DesktopPlayOn(
    controller: PlayOnController,
    pickerModel: DevicePickerModel,
    miniPlayerVisible: Boolean,
    pickerVisible: Boolean,
    onPickerVisibleChange: (Boolean) -> Unit
) {
    val isAvailable by controller.isAvailable.collectAsState()
    // Returning before the other collectAsState calls means those flows are not collected at all
    // while unavailable.
    if (!isAvailable) {
        return
    }
    val remotePlayback by controller.remotePlayback.collectAsState()
    val targets by controller.targets.collectAsState()
    val pickerState by pickerModel.state.collectAsState()
    // Keyed on both values so it runs again when the picker opens or the attached flag changes;
    // the attached web player is asked for its devices only while both hold.
    LaunchedEffect(pickerVisible, pickerState.attached) {
        if (pickerVisible && pickerState.attached) {
            pickerModel.selectDesktop()
        }
    }
    // The delegated property cannot be smart-cast, so it is copied to a local val before the null
    // check.
    val playback = remotePlayback
    // The popup needs both values: with playback present but miniPlayerVisible false, mini is null
    // and nothing is shown.
    val mini = if (playback != null && miniPlayerVisible) playback else null
    mini?.let {
        // The popup is non-focusable and ignores outside clicks, so only a change to the flags or
        // to playback removes it.
        Popup(
            alignment = Alignment.BottomEnd,
            properties = PopupProperties(
                focusable = false,
                dismissOnClickOutside = false,
                clippingEnabled = false
            )
        ) {
            Box(
                modifier = Modifier.padding(TangleDesignSystem.spacing.medium)
            ) {
                DesktopRemoteMiniPlayer(
                    it,
                    controller::togglePlayPause,
                    controller::previous,
                    controller::next,
                    { onPickerVisibleChange(true) }
                )
            }
        }
    }
    if (pickerVisible) {
        DesktopPlayOnPicker(
            targets,
            { target ->
                controller.selectTarget(target)
                // Each selection also closes the picker, so it never stays open after a choice.
                onPickerVisibleChange(false)
            },
            { onPickerVisibleChange(false) },
            pickerState.devices,
            { device ->
                pickerModel.selectDevice(device)
                onPickerVisibleChange(false)
            },
            pickerState.attached
        )
    }
}
