package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.playback.ui.screens.tracks.table.SourcePlayback
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals

@Composable
fun InspectorMultiSelectionContent(data: InspectorMultiSelectionContentData) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The track count is shown as a plain number, so a count of 3 reads "3" under TRACKS.
        val statsData = listOf(
            InspectorStat("DURATION", data.durationLabel),
            InspectorStat("TRACKS", data.trackCount.toString()),
        )

        InspectorStatsRow(stats = statsData)

        // Playlist and tag actions use positioned callbacks, presumably so a menu can open at the
        // tapped row; merge and copy use plain callbacks.
        listActions(
            title = "Actions",
            actions = listOf(
                listOf(
                    InspectorListAction(
                        label = "Merge tracks",
                        icon = AppIcons.intersect(),
                        trailing = TangleListItemTrailing.Chevron,
                        subtitle = "Combine the selected tracks into one.",
                        onClick = data.onMerge,
                    ),
                    InspectorListAction(
                        label = "Add to playlist",
                        icon = AppIcons.playlist(),
                        trailing = TangleListItemTrailing.Chevron,
                        onClickPositioned = data.onAddPlaylistPositioned,
                    ),
                    InspectorListAction(
                        label = "Add to tag",
                        icon = AppIcons.tag(),
                        trailing = TangleListItemTrailing.Chevron,
                        onClickPositioned = data.onAddTagPositioned,
                    ),
                    InspectorListAction(
                        label = "Copy artist & title",
                        icon = AppIcons.copy(),
                        trailing = TangleListItemTrailing.None,
                        onClick = data.onCopy,
                    ),
                ),
            ),
        )
    }
}

@Composable
fun InspectorAlsoAvailableOnSection(
    availability: List<InspectorTrackAvailabilityItem>,
    hideHeader: Boolean = false,
    header: String? = null,
) {
    InspectorSection(
        title = "Also available on",
    ) {
        // The optional header is drawn only when a string is given. The hideHeader parameter is
        // not read here, so passing it has no effect on this section.
        if (header != null) {
            InspectorSectionHeaderView(header)
        }
        // An empty availability list still draws the section title with no rows under it.
        availability.forEach { item ->
            InspectorAvailabilityListItem(item = item)
        }
    }
}

@Composable
internal fun InspectorAvailabilityListItem(
    item: InspectorTrackAvailabilityItem,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    // The interaction source is remembered so hover state survives recomposition; a new source
    // each pass would lose the hovered flag and the background would flicker.
    val hoverSource = remember { MutableInteractionSource() }
    val isHovered by hoverSource.collectIsHoveredAsState()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = if (isHovered) {
                    DesignColors.ContrastTheme.ContrastPrimary.instance.tone6
                } else {
                    DesignColors.ContrastTheme.ContrastPrimary.instance.tone5
                },
            )
            .hoverable(
                interactionSource = hoverSource,
            )
            .padding(
                horizontal = spacing.space16,
                vertical = spacing.space8,
            ),
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleSourceIcon(
            source = item.source,
            modifier = Modifier.size(SizeTokens.IconSizes.instance.size20),
            appearance = TangleSourceIconAppearance.Branded,
        )
        // The weight lets the text column take all width left over after the icon and action
        // buttons, so long labels wrap instead of pushing the buttons off screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing.space0),
        ) {
            // Labels wrap to at most two lines; unlike the subtitle, no ellipsis is set here.
            TangleText(
                text = item.label,
                typographyStyle = TangleDesignSystem.typography.itemTitle,
                color = DesignColors.TextTheme.TextPrimary.instance.tone1,
                maxLines = 2,
            )
            TangleText(
                text = "Available",
                typographyStyle = TangleDesignSystem.typography.itemSubtitle,
                color = DesignColors.TextTheme.TextSecondary.instance.tone4,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The gap between action buttons collapses to zero in the compact shell chrome, so the
        // trailing buttons take less width; other chromes get a small gap.
        Row(
            horizontalArrangement = Arrangement.spacedBy(
                space = if (ShellChromeLocals.current == ShellChrome.Compact) {
                    spacing.space0
                } else {
                    spacing.space4
                },
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The save button appears only when the item carries an onSave callback; a null
            // callback hides it rather than showing a disabled button.
            item.onSave?.let { onSave ->
                availabilityActionButton(
                    "Save to your library",
                    AppIcons.plus(),
                    onSave,
                )
            }
            if (item.canPlay) {
                // While the source's playback is loading, a loading indicator takes the place of
                // the Play button, so Play cannot be pressed again until loading finishes.
                if (item.playback == SourcePlayback.Loading) {
                    availabilityLoading()
                } else {
                    availabilityActionButton(
                        "Play",
                        AppIcons.playFill(),
                        item.onPlay,
                    )
                }
            }
            if (item.canOpen) {
                availabilityActionButton(
                    "Open",
                    AppIcons.arrowSquareOut(),
                    item.onOpen,
                )
            }
        }
    }
}
