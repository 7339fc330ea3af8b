package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.components.TangleCardAppearance
import com.velnoro.p3.ui.designsystem.components.TangleCardDotTone
import com.velnoro.p3.ui.designsystem.components.TangleCardListType
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing

/**
 * The default value is sample data for a Rekordbox playlist with two combined lists and two action
 * groups, with destructive delete kept in its own group.
 */
@Composable
fun InspectorListContent(
    v: InspectorListContentData = InspectorListContentData(
        source = SourceKind.Rekordbox,
        name = "Set summer 24",
        typeLabel = "Playlist",
        disclaimer = InspectorIdentityListDisclaimer(calloutText = "This is a read-only group, you can see its contents but not edit them."),
        durationLabel = "4:40",
        trackCountLabel = "223 / 233",
        showDisclaimers = true,
        combinedLists = listOf(
            InspectorListCardData(
                appearance = TangleCardAppearance.Source,
                source = SourceKind.Spotify,
                dotTone = TangleCardDotTone.Success,
                title = "Risers",
                secondary = "Playlist",
                counter = "233",
            ),
            InspectorListCardData(
                appearance = TangleCardAppearance.List,
                source = SourceKind.Tidal,
                listType = TangleCardListType.Tag,
                dotTone = TangleCardDotTone.Warning,
                counterWarningPrefixLength = 3,
                title = "Risers",
                secondary = "Tag",
                counter = "230/233",
            ),
        ),
        actionGroups = listOf(
            listOf(
                InspectorListAction(
                    label = "Sync playlist",
                    icon = AppIcons.ArrowsClockwise,
                    trailing = TangleListItemTrailing.None,
                ),
                InspectorListAction(
                    label = "Detach playlist",
                    icon = AppIcons.ArrowsSplit,
                    trailing = TangleListItemTrailing.Chevron,
                ),
                InspectorListAction(
                    label = "Combine lists",
                    icon = AppIcons.ArrowsMerge,
                    trailing = TangleListItemTrailing.Chevron,
                    secondaryText = "Keep this playlist in sync with other lists.",
                ),
                InspectorListAction(
                    label = openInLabel(SourceKind.Rekordbox, true),
                    icon = null,
                    source = SourceKind.Rekordbox,
                    trailing = TangleListItemTrailing.External,
                ),
            ),
            listOf(
                InspectorListAction(
                    label = "Delete playlist",
                    icon = AppIcons.Trash,
                    trailing = TangleListItemTrailing.None,
                ),
            ),
        ),
    ),
) {
Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    // A missing listCountLabel drops the LISTS stat entirely instead of showing an empty cell, so
    // the stats row holds two or three entries.
    val sourceKind = v.source
    val stats = listOfNotNull(
        InspectorStat(label = "DURATION", value = v.durationLabel),
        InspectorStat(label = "TRACKS", value = v.trackCountLabel),
        v.listCountLabel?.let { InspectorStat(label = "LISTS", value = it) },
    )
    InspectorIdentity(
        content = InspectorContent.ListItem(
            source = sourceKind,
            name = v.name,
            typeLabel = v.typeLabel,
            stats = stats,
            disclaimer = v.disclaimer,
            renameDisabledReason = v.renameDisabledReason,
        ),
        showDisclaimers = v.showDisclaimers,
        isEditButtonVisible = v.showEditButton,
        onEdit = v.onEdit,
        editState = if (v.isEditingName)
            InspectorIdentityNameEditState(
                isEditing = true,
                onCommit = v.onEditCommit,
                onCancel = v.onEditCancel
            )
        else null,
        pendingSyncState = v.onPendingSync.takeIf { !v.isPendingSyncLoading },
        isPendingSyncInProgress = v.isPendingSyncLoading,
    )
    // Shared info section
if (v.sharedInfoTitle != null && v.sharedInfoBody != null)     InspectorSection(
        title = "",
    ) {
        // The shared info section appears only when both title and body are present; one without
        // the other shows nothing.
        ListItemSlot(v)
    }
    if (v.combinedLists.isNotEmpty()) {
        InspectorSection(title = "Combined lists") {
            ListItemColumn(v)
        }
    }
    // Track matching section
v.trackMatching?.let { data ->
        TrackMatchingSection(data)
    }
    // An empty actionGroups list omits the whole Actions block including its title.
    if (v.actionGroups.isNotEmpty()) {
        InspectorListActions(
            title = "Actions",
            actionGroups = v.actionGroups,
        )
    }
}
}

/**
 * Renders a track inspector: identity header or a bare stats and metadata fallback, then
 * collection sections, sources, other platforms, an optional split slot and the actions.
 */
@Composable
fun InspectorTrackContent(
    v: InspectorTrackContentData,
    showHeader: Boolean = true,
    showStats: Boolean = true,
    isSourceSplitEnabled: Boolean = false,
    sourceSplitAction: (@Composable () -> Unit)? = null,
) {
Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    if (showHeader) {
        InspectorIdentity(
            content = InspectorContent.TrackItem(
                artwork = v.artwork,
                title = v.title,
                artist = v.artist,
                albumYear = v.albumYear,
                stats = v.stats,
                metadata = v.metadata,
                canPlay = v.canPlay,
                isPlaybackOpen = v.isPlaybackOpen,
                isPlaying = v.isPlaying,
                isLocallyVerifiedPlaying = v.isLocallyVerifiedPlaying,
                bpm = v.bpm,
                onPlaybackClick = v.onPlaybackClick,
                artistLinks = v.artistLinks,
                albumLinks = v.albumLinks,
            ),
        )
    } else {
        // Without the identity header, stats and metadata would otherwise disappear; showStats
        // lets a caller hide the stats while metadata stays.
        if (showStats && v.stats.isNotEmpty()) {
            InspectorStatsRow(stats = v.stats)
        }
        // Metadata otherwise shown in the identity header
if (v.metadata.isNotEmpty()) {
            InspectorMetaColumn(rows = v.metadata)
        }
    }
    // With source split enabled the Playlists section is shown even when empty, so its add action
    // stays reachable.
    if (v.playlists.isNotEmpty() || isSourceSplitEnabled) {
        TagSection(
            title = "Playlists",
            items = v.playlists,
            source = SourceKind.Spotify,
            showHeartedTag = true,
            onItemClick = v.onCollectionItemClick,
            addAction = v.onAddPlaylist,
            addActionPositioned = v.onAddPlaylistPositioned,
            addActionLabel = "Add to playlist",
        )
    }
    // Same rule as Playlists: source split keeps the Tags section visible with no tags so a tag
    // can still be added.
    if (v.tags.isNotEmpty() || isSourceSplitEnabled) {
        TagSection(
            title = "Tags",
            items = v.tags,
            source = SourceKind.Spotify,
            showHeartedTag = true,
            onItemClick = v.onCollectionItemClick,
            addAction = v.onAddTag,
            addActionPositioned = v.onAddTagPositioned,
            addActionLabel = "Add to tag",
        )
    }
    // Locations has no add action and no split override, so it appears only when the track has at
    // least one location.
    if (v.locations.isNotEmpty()) {
        TagSection(
            title = "Locations",
            items = v.locations,
            source = SourceKind.Files,
            onItemClick = v.onCollectionItemClick,
        )
    }
    if (v.sources.isNotEmpty()) {
        TrackSourcesSection(sources = v.sources, foregroundSource = v.highlightSource)
    }
    // The section is shown while a lookup is running or when an explanatory message exists, so the
    // loading state or the "none found" message can appear before any platform is listed.
    if (v.availablePlatforms.isNotEmpty() || v.isLookingForPlatforms || v.noAvailablePlatformsMessage != null) {
        InspectorAlsoAvailableOnSection(
            items = v.availablePlatforms,
            isLoading = v.isLookingForPlatforms,
            noAvailablePlatformsMessage = v.noAvailablePlatformsMessage
        )
    }
    // Optional source-split slot, rendered before the actions.
sourceSplitAction?.invoke()
    // Action order is split, duplicates, then copy; only the copy action is unconditional, so the
    // Actions section is never empty.
    val actions = buildList {
        if (v.isShowSplitAction) {
            add(
                InspectorListAction(
                    label = "Split track",
                    secondaryText = "Separate this track into independent sources.",
                    icon = AppIcons.CirclesThree,
                    trailing = TangleListItemTrailing.Chevron,
                    onClick = v.onSplit,
                )
            )
        }
        // Zero or a negative count hides the duplicates action rather than showing a count of
        // none.
        if (v.duplicateCount > 0) {
            add(
                InspectorListAction(
                    label = formatDuplicateCount(v.duplicateCount),
                    secondaryText = "Review and resolve",
                    icon = AppIcons.Intersect,
                    trailing = TangleListItemTrailing.Chevron,
                    onClick = v.onDuplicates,
                )
            )
        }
        add(
            InspectorListAction(
                label = "Copy artist & title",
                icon = AppIcons.Copy,
                trailing = TangleListItemTrailing.None,
                onClick = v.onCopy,
            )
        )
    }
    InspectorListActions(
        title = "Actions",
        actionGroups = listOf(actions),
    )
}
}
