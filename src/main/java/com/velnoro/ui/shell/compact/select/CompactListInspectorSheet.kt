package com.velnoro.ui.shell.compact.select

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.music.ui.designsystem.icons.sourceKindLabel
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactBottomSheet

/** The list inspector's header under the name the sheets and the pages hold it by. */
typealias CompactListInspectorState = CompactListInspectorUiModel

/**
 * A list's inspector sheet: its title and where it comes from, then its actions (open, sync now, pin or
 * unpin, rename, delete) as [header] offers them, the list's [details] (notices, then rows) and the
 * caller's own rows ([content]). Each action goes to [onInvoke]; the caller decides whether it closes.
 */
@Composable
fun CompactListInspectorSheet(
    header: CompactListInspectorState,
    onDismiss: () -> Unit,
    onInvoke: (CompactListInspectorAction) -> Unit,
    details: CompactListDetails = CompactListDetails.EMPTY,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    CompactBottomSheet(onDismissRequest = onDismiss, modifier = Modifier.testTag("compact-list-inspector")) {
        Column(Modifier.fillMaxWidth().padding(bottom = TangleDesignSystem.spacing.medium)) {
            Column(Modifier.padding(horizontal = TangleDesignSystem.spacing.medium, vertical = 8.dp)) {
                TangleText(text = header.title, style = TangleDesignSystem.typography.titleSmall)
                val source = listOfNotNull(header.subtitle, header.sourceKind?.let { sourceKindLabel(it) })
                if (source.isNotEmpty()) {
                    TangleText(
                        text = source.distinct().joinToString(" · "),
                        style = TangleDesignSystem.typography.bodyMedium,
                        color = DesignColors.Text.Neutral.secondary,
                    )
                }
                header.syncedLine?.let {
                    TangleText(it, style = TangleDesignSystem.typography.bodyMedium, color = DesignColors.Text.Neutral.secondary)
                }
            }
            header.openLabel?.let { label ->
                InspectorRow(AppIcons.arrowSquareOut(), label, { onInvoke(CompactListInspectorAction.Open) }, "compact-list-inspector:open")
            }
            if (header.canSync) {
                InspectorRow(
                    AppIcons.arrowsClockwise(), if (header.isSyncing) "Syncing…" else "Sync now",
                    { onInvoke(CompactListInspectorAction.SyncNow) }, "compact-list-inspector:sync", header.syncHint,
                )
            }
            header.isPinned?.let { pinned ->
                InspectorRow(
                    if (pinned) AppIcons.pushPinSlash() else AppIcons.pushPin(), if (pinned) "Unpin" else "Pin",
                    { onInvoke(CompactListInspectorAction.TogglePin) }, "compact-list-inspector:pin",
                )
            }
            if (header.canRename) {
                InspectorRow(AppIcons.notePencil(), "Rename", { onInvoke(CompactListInspectorAction.Rename) }, "compact-list-inspector:rename")
            }
            CompactListDetailsNotices(this, details.notices, onDismiss)
            CompactListDetailsRows(details.rows, onDismiss)
            content?.invoke(this)
            header.deleteLabel?.let { label ->
                InspectorRow(AppIcons.trash(), label, { onInvoke(CompactListInspectorAction.Delete) }, "compact-list-inspector:delete")
            }
        }
    }
}

/** One row of an inspector sheet: an icon, a label (with an optional line under it), tapped as a whole. */
@Composable
fun InspectorRow(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    testTag: String,
    subLabel: String? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (subLabel == null) 48.dp else 60.dp)
            .tangleClickable(onClick = onClick)
            .padding(horizontal = TangleDesignSystem.spacing.medium)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
    ) {
        TangleIcon(icon = icon, contentDescription = null, size = TangleIconSize.Icon20, tint = DesignColors.Icon.Neutral.secondary)
        Column {
            TangleText(text = label, style = TangleDesignSystem.typography.bodyMedium, color = DesignColors.Text.Neutral.primary)
            subLabel?.let { TangleText(it, style = TangleDesignSystem.typography.bodyMedium, color = DesignColors.Text.Neutral.secondary) }
        }
    }
}
