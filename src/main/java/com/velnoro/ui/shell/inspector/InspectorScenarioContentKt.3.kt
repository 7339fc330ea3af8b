package com.velnoro.ui.shell.inspector

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleCard
import com.velnoro.p3.ui.designsystem.components.TangleCardData
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.designsystem.components.TangleListItemLeading
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.p3.ui.designsystem.components.tangleListGroup
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
private fun ColumnScope.SourceContent(data: InspectorSourceContentData, filesLocalOnly: Boolean, showsOpenRow: Boolean) {
    tangleListGroup {
        // The live sync row and the source settings row both open source settings through the same
        // handler.
        if (data.liveSync) {
            TangleListItem(
                title = "Live sync",
                body = syncNotice(data.source, data.name),
                trailing = TangleListItemTrailing.Chevron,
                icon = AppIcons.lightning,
                onClick = data.onSourceSettings,
            )
        }
        // The sync row is hidden when a Rekordbox source is live-syncing, so it does not duplicate
        // the "Live sync" row above it. Other live-syncing sources still get a manual sync row.
        if (data.showSyncAction && !(data.liveSync && data.source.isRekordbox)) {
            TangleListItem(
                title = if (filesLocalOnly) "Sync Files" else "Sync ${data.name}",
                leading = if (data.isSyncing) TangleListItemLeading.Loading else TangleListItemLeading.Icon,
                trailing = TangleListItemTrailing.None,
                icon = AppIcons.arrowsClockwise,
                onClick = data.onSync.takeUnless { data.isSyncing },
            )
        }
        // This row is shown only when a join handler is supplied. The test tag lets UI tests find
        // it.
        data.onJoinSharedPlaylist?.let {
            TangleListItem(
                title = "Join shared playlist…",
                body = "Paste an invite link someone sent you.",
                trailing = TangleListItemTrailing.Chevron,
                icon = AppIcons.users,
                onClick = it,
                modifier = Modifier.testTag("inspector-join-shared-playlist"),
            )
        }
        if (data.showSourceSettingsAction) {
            TangleListItem(
                title = "Source settings",
                trailing = TangleListItemTrailing.Chevron,
                icon = AppIcons.gear,
                onClick = data.onSourceSettings,
            )
        }
        // A zero count hides the row, so no "0 duplicates" entry is shown.
        if (data.duplicateCount > 0) {
            TangleListItem(
                title = formatDuplicateCount(data.duplicateCount),
                body = "Review and resolve.",
                trailing = TangleListItemTrailing.Chevron,
                icon = AppIcons.intersect,
                onClick = data.onDuplicates,
            )
        }
        // Whether to show the open row is decided by the caller rather than by the data, so the
        // same data can be drawn with or without it.
        if (showsOpenRow) {
            TangleListItem(
                title = SourceLabels.openLabel(source = data.source, name = data.name),
                leading = TangleListItemLeading.Source,
                leadingSource = data.source,
                trailing = TangleListItemTrailing.External,
                onClick = data.onOpenSource,
            )
        }
    }
}

@Composable
private fun ColumnScope.ListSharedInfoContent(data: InspectorListContentData) {
    InspectorInfoCard(
        header = {
            InspectorInfoItem(
                icon = AppIcons.users,
                title = data.sharedInfoTitle,
                body = data.sharedInfoBody,
            )
        },
        footer = data.sharedInfoHint?.let { hint ->
            ({ InspectorInfoTip(hint) })
        },
    )
}

@Composable
private fun ColumnScope.ListCombinedListsContent(data: InspectorListContentData) {
    // One card per combined list, each with its own click handler.
    Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.cardGap),
    ) {
        // Every card gets the same contrast backgrounds, so the combined lists match each other
        // whatever the card's own appearance.
        data.combinedLists.forEach { card ->
            TangleCard.TangleCardView(
                data = TangleCardData(
                    appearance = card.appearance,
                    title = card.title,
                    secondary = card.secondary,
                    counter = card.counter,
                    source = card.source,
                    listType = card.listType,
                    dotTone = card.dotTone,
                    counterWarningPrefixLength = card.counterWarningPrefixLength,
                    defaultBackground = DesignColors.ContrastTheme.ContrastPrimary.instance.tone5,
                    hoverBackground = DesignColors.ContrastTheme.ContrastPrimary.instance.tone6,
                ),
                onClick = card.onClick,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun AnimatedVisibilityScope.AlsoAvailableOnContent(data: InspectorTrackAvailabilityItem) {
    tangleListGroup {
        InspectorAvailabilityListItem(data = data)
    }
}
