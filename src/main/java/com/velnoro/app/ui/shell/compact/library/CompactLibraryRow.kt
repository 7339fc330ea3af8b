package com.velnoro.app.ui.shell.compact.library

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.icon
import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.designSystemClickable
import com.velnoro.ui.shell.compact.select.CompactListActionsSheet
import com.velnoro.ui.shell.compact.select.CompactListInspectorAction
import com.velnoro.ui.shell.compact.select.CompactSelectAction
import com.velnoro.ui.shell.compact.select.rememberCompactSelectCountLabel

/**
 * One compact library row ([CompactLibraryRowUiModel]): its leading art, the title over its kind and count (or the
 * sync label), the source's glyph and a chevron, or [trailing] in its place. A tap opens the row; a long press,
 * where given, opens its actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CompactLibraryRow(
    row: CompactLibraryRowUiModel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showDivider: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val count = rememberCompactSelectCountLabel(row.metricItemId, row.countLabel)
    val subtitle = syncStatusLabel(row.isSyncing, row.isRestoring)
        ?: row.fixedSubtitle
        ?: listOfNotNull(row.kindLabel, count?.let { formatCountLabel(it, row.countNoun) }).joinToString(" \u00b7 ").ifEmpty { null }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(if (showDivider) Modifier.compactLibraryDivider() else Modifier)
            .combinedClickable(role = Role.Button, onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag(CompactLibraryRowTags.rowTag(row.itemId)),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)).background(LibraryColors.tileBackground),
            contentAlignment = Alignment.Center,
        ) {
            TangleIcon(leadingIcon(row), null, Modifier.size(20.dp), tint = LibraryColors.textPrimary)
        }
        Column(Modifier.weight(1f)) {
            TangleText(
                row.title,
                style = AppTheme.typography.bodyLarge,
                color = LibraryColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                TangleText(
                    subtitle,
                    style = AppTheme.typography.labelMedium,
                    color = LibraryColors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (trailing != null) {
            trailing()
        } else {
            row.sourceKind?.let { TangleIcon(it.icon(), null, Modifier.size(16.dp), tint = LibraryColors.textSecondary) }
            TangleIcon(LibraryIcons.chevronRightIcon, null, Modifier.size(20.dp), tint = LibraryColors.chevron)
        }
    }
}

private fun leadingIcon(row: CompactLibraryRowUiModel): ImageVector = when (row.leading) {
    CompactLibraryLeading.Source -> row.sourceKind?.icon() ?: AppIcons.musicNotes()
    CompactLibraryLeading.AllTracksInSource -> AppIcons.musicNotes()
    CompactLibraryLeading.Playlist -> AppIcons.playlist()
    CompactLibraryLeading.Tag -> AppIcons.tag()
    CompactLibraryLeading.Folder -> AppIcons.folder()
    CompactLibraryLeading.Filter -> AppIcons.funnel()
    CompactLibraryLeading.Hidden -> AppIcons.eyeSlash()
}

/** A hairline over a row, separating it from the row above. */
fun Modifier.compactLibraryDivider(): Modifier = drawBehind {
    drawLine(LibraryColors.borderSubtle, Offset(16.dp.toPx(), 0f), Offset(size.width, 0f), 1.dp.toPx())
}

/** A hairline under a row, separating it from the row below. */
fun Modifier.drawBottomDivider(): Modifier = drawBehind {
    drawLine(LibraryColors.borderSubtle, Offset(16.dp.toPx(), size.height), Offset(size.width, size.height), 1.dp.toPx())
}

/** A 44dp touch target holding one icon of [iconSize] dp, described for accessibility. */
@Composable
fun CompactLibraryIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    testTag: String,
    iconSize: Int = 24,
) {
    Box(
        Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .designSystemClickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription }
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        TangleIcon(icon, null, Modifier.size(iconSize.dp), tint = LibraryColors.textPrimary)
    }
}

/**
 * A row's actions on a long press: the list actions sheet over the row's [CompactLibraryRowUiModel.actions]
 * (sync, rename, delete, pin, combine ...); opening the row from it navigates there.
 */
@Composable
fun CompactLibraryRowInspectorSheet(
    row: CompactLibraryRowUiModel,
    onDismiss: () -> Unit,
    onAction: (CompactSelectAction) -> Unit,
    onInspect: (CompactListInspectorAction) -> Unit,
) {
    val actions = row.actions ?: return
    CompactListActionsSheet(actions, onDismiss, onAction)
}
