package com.velnoro.app.ui.shell.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.mobilestreaming.playback.remote.RemoteDevice
import com.velnoro.p3.playback.playon.PlayOnTarget
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader

/**
 * The "Play on" dialog: this computer and the available targets and devices,
 * shown through the shared targets list.
 */
@Composable
fun DesktopPlayOnPicker(
    targets: List<PlayOnTarget>,
    onSelectTarget: (PlayOnTarget) -> Unit,
    onRequestDismiss: () -> Unit,
    devices: List<RemoteDevice>? = null,
    onReconnectDevice: (RemoteDevice) -> Unit = {},
    speakerPlaying: Boolean = false,
) {
    TangleDialog(
        header = TangleDialogHeader(title = "Play on", showDismissControl = true),
        onDismiss = onRequestDismiss,
        bodyMode = TangleDialogBodyMode.Inset,
        modifier = Modifier.testTag("desktop-play-on-dialog"),
    ) {
        PlayOnTargetsList(
            remoteDevices = devices,
            onRemoteSelected = onReconnectDevice,
            playOnTargets = targets,
            onTargetSelected = onSelectTarget,
            showRemote = devices != null,
            thisDeviceLabel = "This computer",
            targetTag = DesktopPlayOnAppIds::app,
        )
    }
}
