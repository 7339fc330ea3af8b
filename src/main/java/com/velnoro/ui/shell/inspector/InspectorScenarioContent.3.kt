package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.p3.ui.designsystem.components.tangleSpinner
import com.velnoro.p3.ui.designsystem.modifiers.minSize
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.color.palette.P3LightPrimary

@Composable
private fun InspectorAvailabilityLoading() {
    val compact = LocalShellChrome.current == ShellChrome.Compact
    Box(
        modifier = Modifier
            .size(if (compact) minSize else 24.dp)
            .testTag("inspector-availability-loading"),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner is centered in the box and sized one step below it: Icon20 in compact,
        // Icon16 otherwise.
        tangleSpinner(
            size = if (compact) TangleIconSize.Icon20 else TangleIconSize.Icon16,
            color = P3LightPrimary.tone4,
        )
    }
}

@Composable
fun InspectorAvailabilityActionButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // Compact chrome shows an icon-only button; otherwise a tooltip area with a label popup.
    if (LocalShellChrome.current == ShellChrome.Compact) {
        Box(
            modifier = Modifier
                .size(minSize)
                .tangleClickable(onClick = onClick, label = label)
                .semantics {
                    contentDescription = label
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            TangleIcon(
                imageVector = icon,
                contentDescription = null,
                tangleIconSize = TangleIconSize.Icon20,
                tint = P3LightPrimary.tone4,
            )
        }
    } else {
        // remember keeps the open flag across recompositions; it resets to false if this branch
        // leaves composition, e.g. when the chrome switches to Compact.
        val menuOpen = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            TangleTooltipArea(
                tooltip = { availabilityTooltip(label = label) },
            ) {
                MiniIconButton(onClick = onClick) {
                    availabilityActionButtonContent(icon = icon, label = label, focused = menuOpen.value)
                }
            }
            // The popup exists only while menuOpen is true; onDismissRequest hands the same state
            // to disableAvailabilityActions, so that call is what closes it.
            if (menuOpen.value) {
                Popup(
                    alignment = Alignment.TopCenter,
                    offset = IntOffset(0, -40),
                    onDismissRequest = { disableAvailabilityActions(menuOpen) }
                ) {
                    renderAvailabilityButtonText(label = label)
                }
            }
        }
    }
}

@Composable
fun InspectorTrackSourcesSection(
    sources: List<InspectorTrackSourceItem>,
    preferredKind: SourceKind? = null,
    title: String = "Sources",
) {
    InspectorSection(
        title = title,
    ) {
        renderTrackSourcesSection(sources = sources, preferredKind = preferredKind)
    }
}

@Composable
fun InspectorListActions(
    title: String,
    actions: List<List<InspectorListAction>>,
) {
    InspectorSection(
        title = title,
    ) {
        renderActionGroups(actions = actions)
    }
}
