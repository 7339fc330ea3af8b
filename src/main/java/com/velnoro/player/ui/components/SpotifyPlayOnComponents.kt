package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.app.ui.shell.player.MobileDeviceIds
import com.velnoro.app.ui.shell.player.PlayOnDeviceRow
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * CompositionLocal providing the [DevicePickerModel] for the “Play on”
 * picker; `null` when no model is provided.
 */
val LocalPickerState = staticCompositionLocalOf<DevicePickerModel?> { null }

// ────────────────────────────────────────────────────────────────────────────
// Play on sheet — picker over the Tangle dialog / row primitives.
// ────────────────────────────────────────────────────────────────────────────

/**
 * The “Play on” device picker sheet, shown while the model's picker is open.
 *
 * A [TangleDialog] titled “Play on” with a [TangleDialogBodyMode.Inset] body
 * lists the devices as [PlayOnDeviceRow]s, this player first. Choosing a row
 * selects that device; dismissing the dialog closes the picker. A hint line
 * follows while the list is loading or when no other device is available.
 */
@Composable
fun SpotifyPlayOnDialog(model: DevicePickerModel) {
    val state by model.state.collectAsState()
    // Nothing is composed while the picker is closed; reopening recomposes from the current state.
    if (!state.pickerOpen) return

    val tangle = TangleDesignSystem.spacing
    val devices = state.devices
    // A null list is shown as no rows, yet it is kept separately so the hint below can tell
    // loading apart from an empty answer.
    val entries = (devices ?: emptyList()).sortedWith(DeviceOrderComparator())

    TangleDialog(
        header = TangleDialogHeader(title = "Play on"),
        onDismiss = { model.closePicker() },
        modifier = Modifier.testTag("ui-shell:shell:mobile-player:device-sheet"),
        bodyMode = TangleDialogBodyMode.Inset,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Test tags use the sorted position, so index 0 is this player's row whenever it is
            // listed.
            entries.forEachIndexed { index, device ->
                PlayOnDeviceRow(
                    device = device,
                    thisDeviceLabel = "This computer",
                    onClick = { model.selectDevice(device) },
                    modifier = Modifier.testTag(MobileDeviceIds.deviceId(index)),
                )
            }
            // Hint while loading, or when no device besides this player is listed.
            val msg = when {
                devices == null -> "Looking for devices…"
                // An empty list also matches here, since all() is true on no elements, so an empty
                // answer shows the other-device hint instead of the loading one.
                devices.all { it.isThisPlayer } ->
                    "Open Spotify or Tangle on another device to play there."
                else -> null
            }
            // The hint goes under the rows inside the same column and is left out whenever other
            // devices are listed.
            msg?.let {
                TangleText(
                    text = it,
                    modifier = Modifier.padding(
                        horizontal = tangle.space16,
                        vertical = tangle.space12,
                    ),
                    style = TangleDesignSystem.typography.bodyStyle,
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                )
            }
        }
    }
}
