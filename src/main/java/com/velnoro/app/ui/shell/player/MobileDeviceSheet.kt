/*
 * Renders the mobile "Play on" sheet, which lists Tangle app targets and Spotify Connect devices
 * and reports the user's pick through callbacks. MobileDeviceSheet puts PlayOnTargetsList inside a
 * CompactSheetScaffold. The list first runs resolvePlayingState, so "Playing" never shows in both
 * sections at once. It then draws section labels, rows and a fallback hint. Both row kinds build a
 * title and a dot-joined subtitle and hand them to the private PlayOnRow, which owns layout, click
 * handling and accessibility semantics; nothing here holds state.
 */
package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.playback.playon.PlayOnTarget
import com.velnoro.mobilestreaming.playback.remote.RemoteDevice
import com.velnoro.player.ui.components.displayNameFor
import com.velnoro.player.ui.components.thisDeviceSubtitle
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.MinSize
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold

/**
 * Sheet for choosing where playback runs: Tangle apps and, when [showRemote] is set,
 * Spotify Connect devices.
 */
@Composable
fun MobileDeviceSheet(
    remoteDevices: List<RemoteDevice>?,
    onRemoteSelected: (RemoteDevice) -> Unit,
    onDismiss: () -> Unit,
    playOnTargets: List<PlayOnTarget> = emptyList(),
    onTargetSelected: (PlayOnTarget) -> Unit = {},
    showRemote: Boolean = true,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    // The header text is marked as a heading, so accessibility services can jump to it as the
    // sheet's title.
    CompactSheetScaffold(
        onDismiss,
        Modifier.testTag("ui-shell:shell:mobile-player:device-sheet"),
        header = {
            TangleText(
                "Play on",
                Modifier.padding(horizontal = spacing.space24, vertical = spacing.space8).semantics { heading() },
                typography.uiLgSemiBold,
                DesignColors.DarkTheme.DarkPrimary.tone1,
            )
        },
    ) {
        // Passes the phone-specific label for this player and a function reference that turns a
        // target's index into its test tag.
        PlayOnTargetsList(
            remoteDevices,
            onRemoteSelected,
            playOnTargets,
            onTargetSelected,
            showRemote,
            "This phone",
            MobileDeviceIds::tangleDeviceId,
            Modifier.padding(horizontal = spacing.space8).padding(bottom = spacing.space16),
        )
    }
}

@Composable
fun PlayOnTargetsList(
    remoteDevices: List<RemoteDevice>?,
    onRemoteSelected: (RemoteDevice) -> Unit,
    playOnTargets: List<PlayOnTarget>,
    onTargetSelected: (PlayOnTarget) -> Unit,
    showRemote: Boolean,
    thisDeviceLabel: String,
    targetTag: (Int) -> String,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    // When remote devices are hidden, null goes in, so only target flags can change and devices
    // comes back null.
    val (targets, devices) = resolvePlayingState(playOnTargets, if (showRemote) remoteDevices else null)
    // Hint shown below the list when there is nothing else to pick.
    val hint = if (!showRemote) {
        // The hint reads the raw inputs, not the resolved lists. With remote hidden it appears
        // whenever every target is same-account, which includes an empty list.
        otherDeviceHint(playOnTargets)
    } else if (remoteDevices == null) {
        "Looking for devices\u2026"
    } else if (remoteDevices.all { it.isThisPlayer } && playOnTargets.size <= 1) {
        "Open Spotify or Tangle on another device to play there."
    } else {
        // Reached when devices are known and either one is another player or there are two or more
        // targets. For example, one this-player device plus targets A and B gives no hint. An
        // empty device list counts as all this-player.
        null
    }
    Column(modifier = modifier) {
        // Both section labels appear only when targets exist. With no targets, device rows follow
        // with no heading.
        if (playOnTargets.isNotEmpty()) {
            PlayOnSectionLabel("Tangle apps")
            // Gives each row a tag index in list order. targets matches playOnTargets in size and
            // order, because resolvePlayingState only maps it.
            var targetIndex = 0
            targets.forEach { target ->
                val index = targetIndex++
                PlayOnTargetRow(target, { onTargetSelected(target) }, Modifier.testTag(targetTag(index)))
            }
            if (showRemote) {
                PlayOnSectionLabel("Spotify Connect")
            }
        }
        // Sorting on a Boolean descending puts this player first and keeps the others in their
        // order. Tag indexes follow the sorted order.
        if (showRemote) {
            (devices ?: emptyList()).sortedByDescending { it.isThisPlayer }.forEachIndexed { index, device ->
                PlayOnDeviceRow(device, thisDeviceLabel, { onRemoteSelected(device) }, Modifier.testTag(MobileDeviceIds.deviceId(index)))
            }
        }
        // The hint comes after any rows, so it can sit under a single this-player row.
        if (hint != null) {
            TangleText(
                hint,
                Modifier.padding(horizontal = spacing.space16, vertical = spacing.space12),
                TangleDesignSystem.typography.uiSmRegular,
                DesignColors.DarkTheme.DarkPrimary.tone4,
            )
        }
    }
}

/**
 * Clears the "playing" flag on whichever side is overridden: a playing target outside
 * [PlayOnTarget.device]'s same-account case wins over remote devices, otherwise a remote
 * device playing elsewhere wins over targets, and a playing target wins over this player.
 */
fun resolvePlayingState(
    targets: List<PlayOnTarget>,
    remoteDevices: List<RemoteDevice>?,
): Pair<List<PlayOnTarget>, List<RemoteDevice>?> {
    // For example, target A active on another account with device D active returns A unchanged and
    // D cleared. Null devices stay null, so "Looking for devices" still shows.
    if (targets.any { it.isActive && !it.device.isSameAccount }) {
        return targets to remoteDevices?.map { if (it.isActive) it.copy(isActive = false) else it }
    }
    // An active this-player device doesn't count here, so it alone never clears a target.
    val remotePlayingElsewhere = (remoteDevices ?: emptyList()).any { it.isActive && !it.isThisPlayer }
    // For example, device X active elsewhere plus target T active gives T inactive, and the
    // devices pass through unchanged.
    val resolvedTargets = targets.map { if (remotePlayingElsewhere && it.isActive) it.copy(isActive = false) else it }
    val targetPlaying = resolvedTargets.any { it.isActive }
    // Uses the resolved targets, so a target cleared above can't also clear this player.
    val resolvedDevices = remoteDevices?.map {
        if (targetPlaying && it.isThisPlayer && it.isActive) it.copy(isActive = false) else it
    }
    return resolvedTargets to resolvedDevices
}

@Composable
fun PlayOnDeviceRow(
    device: RemoteDevice,
    thisDeviceLabel: String,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Other devices' names go through displayNameFor, while this player always shows the caller's
    // label.
    val name = if (device.isThisPlayer) thisDeviceLabel else displayNameFor(device.name)
    // The subtitle joins only non-null parts. A device that is neither this player nor active gets
    // an empty string, which PlayOnRow hides.
    PlayOnRow(
        name,
        listOfNotNull(
            if (device.isThisPlayer) thisDeviceSubtitle() else null,
            if (device.isActive) "Playing" else null,
        ).joinToString(" \u00b7 "),
        device.isThisPlayer,
        device.isActive,
        onClick,
        modifier,
    )
}

@Composable
fun PlayOnTargetRow(
    target: PlayOnTarget,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Other-account targets never show their subtitle, so only "Playing" or nothing appears under
    // their title.
    PlayOnRow(
        target.device.title,
        listOfNotNull(
            if (target.device.isSameAccount) target.device.subtitle else null,
            if (target.isActive) "Playing" else null,
        ).joinToString(" \u00b7 "),
        target.device.isSameAccount,
        target.isActive,
        onClick,
        modifier,
    )
}

/**
 * Returns null as soon as any target is on another account.
 */
fun otherDeviceHint(targets: List<PlayOnTarget>): String? =
    if (targets.all { it.device.isSameAccount }) "Open Tangle on another device, signed in to this account, to play there." else null

@Composable
fun PlayOnSectionLabel(text: String) {
    val spacing = TangleDesignSystem.spacing
    TangleText(
        text,
        Modifier.padding(horizontal = spacing.space16, vertical = spacing.space6).semantics { heading() },
        TangleDesignSystem.typography.uiXsMedium,
        DesignColors.DarkTheme.DarkPrimary.tone6,
    )
}

/**
 * selected only picks the icon, while active drives colors and the accessibility selected state.
 */
@Composable
private fun PlayOnRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    // Active rows switch the title to the tertiary tone so they match the icon tint.
    val titleColor = if (active) DesignColors.LightTheme.LightTertiary.tone1 else DesignColors.DarkTheme.DarkPrimary.tone1
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = MinSize)
            .tangleClickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                this.selected = active
            }
            .padding(horizontal = spacing.space16, vertical = spacing.space8),
    ) {
        // The icon has no content description because the merged title and subtitle already
        // describe the row.
        TangleIcon(
            if (selected) AppIcons.headphones else AppIcons.devices,
            null,
            size = TangleIconSize.Icon20,
            tint = if (active) DesignColors.LightTheme.LightTertiary.tone1 else DesignColors.LightTheme.LightPrimary.tone4,
        )
        // Weight 1 gives the text column the width left after the icon, so long titles ellipsize
        // instead of pushing the row wider.
        Column(modifier = Modifier.weight(1.0f)) {
            TangleText(
                title,
                style = typography.uiMdSemiBold,
                color = titleColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Skips the second line when the subtitle is empty, so those rows show only a title.
            if (subtitle.length > 0) {
                TangleText(
                    subtitle,
                    style = typography.uiSmRegular,
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
