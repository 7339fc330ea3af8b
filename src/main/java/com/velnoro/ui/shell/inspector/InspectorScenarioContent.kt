/*
 * Composes the inspector panel bodies for a selected source, list, track, filter, library,
 * captured-posts scope, hidden scope, sync workspace or multi-selection, each as a full-width
 * column of an identity header, optional sections and an action list. Most collections go through
 * TagSection, which draws a capped FlowRow of tags plus a "Show N more" button. Most actions go
 * through InspectorListActions, which draws groups of list items. Each tag section and action row
 * remembers its own window anchor offset, written by onGloballyPositioned after layout and read
 * when a positioned callback fires. Tag-section expansion is held by the caller: the source screen
 * reads it from its data, while the track screen keeps a remembered set it grows on "Show more".
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.music.ui.designsystem.icons.SourceKind
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.p3.ui.designsystem.components.tangleSpinner
import com.velnoro.p3.ui.designsystem.modifiers.minSize
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.layout.onGloballyPositioned
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.designsystem.components.TangleListItemLeading
import com.velnoro.trackmatch.ui.shell.combine.InspectorTrackMatchingData
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleIconButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleListGroup
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import com.velnoro.p3.ui.designsystem.components.TangleTooltipPopup
import com.velnoro.p3.ui.designsystem.components.TangleTooltipText
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTag
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTagSize
import com.velnoro.p3.ui.designsystem.components.tangleListGroup
import com.velnoro.music.ui.designsystem.icons.SourceKindMapper
import com.velnoro.p3.ui.designsystem.components.TangleCardAppearance
import com.velnoro.p3.ui.designsystem.components.TangleCardDotTone
import com.velnoro.p3.ui.designsystem.components.TangleCardListType
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import com.velnoro.p3.ui.designsystem.components.TangleCard
import com.velnoro.p3.ui.designsystem.components.TangleCardData

// Draws the source section of the inspector: header with stats, collection sections and action list.
@Composable
fun InspectorSourceContent(
    data: InspectorSourceContentData =
        InspectorSourceContentData(
            source = SourceKind.Spotify,
            name = "Spotify",
            durationLabel = "1d 4h",
            trackCountLabel = "4.675",
            playlists =
                listOf("Chill time", "Night out", "Power tunes", "Set summer 24")
                    .mapIndexed { index, label -> InspectorSourceCollectionItem("playlist-$index", label) },
            tags =
                listOf("No rise", "Sad", "Strings", "Vinyl only")
                    .mapIndexed { index, label -> InspectorSourceCollectionItem("tag-$index", label) },
            locations = emptyList(),
            authErrorSecondaryText = "Connect Spotify to sync playlists.",
            duplicateCount = 20,
        ),
) {
    // A Files source shows locations instead of playlists, which changes both the third stat's
    // label and its count; e.g. Files with 3 locations gives "LOCATIONS 3", while the default
    // Spotify data with four playlists gives "LISTS 4".
    val isFiles = data.source == SourceKind.Files
    val collectionPlural = if (isFiles) "LOCATIONS" else "LISTS"
    val collectionCount = if (isFiles) data.locations.size else data.playlists.size
    // While a sync runs, add icons, tag clicks and the "Show more" button are all turned off, and
    // the auth-error pulse is suppressed.
    val surfaceInteractionEnabled = !data.isSyncing
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null track count label shows as a dash. The auth-error text is passed as an empty
        // string when absent, while the pulse depends on whether the text is present at all.
        InspectorIdentity(
            content =
                InspectorContent.Source(
                    source = data.source,
                    name = data.name,
                    stats =
                        listOf(
                            InspectorStat("DURATION", data.durationLabel),
                            InspectorStat("TRACKS", data.trackCountLabel ?: "—"),
                            InspectorStat(collectionPlural, collectionCount.toString()),
                        ),
                    authErrorSecondaryText = data.authErrorSecondaryText.orEmpty(),
                ),
            showAuthErrorPulse = data.authErrorSecondaryText != null && !data.isSyncing,
            onAuthErrorClick = data.onReconnect,
        )

        // Files sources draw only a Locations section, and only when it has entries; a Files
        // source with no locations falls through the when and shows no collection section, not
        // even an empty one.
        when {
            isFiles && data.locations.isNotEmpty() -> {
                TagSection(
                    title = "Locations",
                    items = data.locations,
                    source = data.source,
                    showAdd = surfaceInteractionEnabled,
                    addLabel = "Add location",
                    addCollection = InspectorSourceCollectionKind.Locations,
                    expanded = InspectorSourceCollectionKind.Locations in data.expandedCollections,
                    controlsEnabled = surfaceInteractionEnabled,
                    onItemClick = data.onCollectionItemClick,
                    onShowMore = data.onShowMore,
                    onAdd = data.onAddLocation,
                )
            }

            !isFiles -> {
                // An empty collection still gets a section when the source allows creating one, so
                // the add icon is reachable; the section then shows the "No … yet." empty text.
                if (data.playlists.isNotEmpty() || data.canCreatePlaylist) {
                    TagSection(
                        title = "Playlists",
                        items = data.playlists,
                        source = data.source,
                        showAdd = data.canCreatePlaylist && surfaceInteractionEnabled,
                        addLabel = "Add playlist",
                        addCollection = InspectorSourceCollectionKind.Playlists,
                        expanded = InspectorSourceCollectionKind.Playlists in data.expandedCollections,
                        controlsEnabled = surfaceInteractionEnabled,
                        onItemClick = data.onCollectionItemClick,
                        onShowMore = data.onShowMore,
                        onAdd = data.onAddPlaylist,
                    )
                }

                if (data.tags.isNotEmpty() || data.canCreateTag) {
                    TagSection(
                        title = "Tags",
                        items = data.tags,
                        source = data.source,
                        showAdd = data.canCreateTag && surfaceInteractionEnabled,
                        addLabel = "Add tag",
                        addCollection = InspectorSourceCollectionKind.Tags,
                        expanded = InspectorSourceCollectionKind.Tags in data.expandedCollections,
                        controlsEnabled = surfaceInteractionEnabled,
                        onItemClick = data.onCollectionItemClick,
                        onShowMore = data.onShowMore,
                        onAdd = data.onAddTag,
                    )
                }
            }
        }

        // The open-source row is offered only for sources that are neither Files nor Tangle and
        // that can be opened.
        val showAnalysisAction =
            !isFiles &&
                data.source != SourceKind.Tangle &&
                data.canOpenSource
        // The Actions section is drawn only when at least one of its rows would appear, so an
        // empty titled section never shows; with the default data, duplicateCount 20 alone is
        // enough to show it.
        if (
            data.showSyncAction ||
            data.liveSync ||
            data.showSourceSettingsAction ||
            data.duplicateCount > 0 ||
            showAnalysisAction ||
            data.onJoinSharedPlaylist != null
        ) {
            InspectorSection(title = "Actions") {
                SourceContent(
                    data = data,
                    filesLocalOnly = isFiles,
                    showsOpenRow = showAnalysisAction,
                )
            }
        }
    }
}

/**
 * Summarises a multi-track selection with duration and track-count stats and one group of four
 * fixed actions.
 */
@Composable
fun InspectorMultiSelectionContent(data: InspectorMultiSelectionContentData) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The track count is formatted with plain toString, so it carries no digit grouping,
        // unlike the preformatted labels elsewhere.
        val statsData = listOf(
            InspectorStat("DURATION", data.durationLabel),
            InspectorStat("TRACKS", data.trackCount.toString()),
        )

        InspectorStatsRow(stats = statsData)

        // The playlist and tag actions use positioned callbacks, so they receive the window offset
        // just below their row for anchoring a picker; merge and copy use plain clicks.
        InspectorListActions(
            title = "Actions",
            actions = listOf(
                listOf(
                    InspectorListAction(
                        label = "Merge tracks",
                        icon = AppIcons.intersect(),
                        trailing = TangleListItemTrailing.Chevron,
                        secondaryText = "Combine the selected tracks into one.",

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


/** [InspectorAvailabilityListItem] under the name the compact search's sheet draws a source row by. */
@Composable
fun InspectorSourceRow(model: InspectorTrackAvailabilityItem, modifier: Modifier = Modifier) = InspectorAvailabilityListItem(model, modifier)

/**
 * One provider row: branded source icon, the label with a fixed "Available" line under it, then up
 * to three trailing buttons for save, play and open.
 */
@Composable
internal fun InspectorAvailabilityListItem(
    item: InspectorTrackAvailabilityItem,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    // The interaction source is remembered so hover state survives recomposition; hoverable feeds
    // it and collectIsHoveredAsState reads it back to switch the background between tone5 and
    // tone6.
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
            kind = item.source,
            modifier = Modifier.size(SizeTokens.IconSizes.size20),
            appearance = TangleSourceIconAppearance.Branded,
        )
        // weight(1f) gives the text column the width left after the icon and buttons, so long
        // labels wrap within two lines instead of pushing the buttons out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing.space0),
        ) {
            // The title may wrap to two lines with no overflow set, while the status line below
            // ellipsizes past two lines.
            TangleText(
                text = item.label,
                style = TangleDesignSystem.typography.itemTitle,
                color = DesignColors.DarkTheme.DarkPrimary.tone1,
                maxLines = 2,
            )
            TangleText(
                text = "Available",
                style = TangleDesignSystem.typography.subtitle,
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Buttons sit flush against each other in compact chrome and 4 apart otherwise.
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
            // The save button appears only when a save handler is given.
            item.onSave?.let { onSave ->
                InspectorAvailabilityActionButton(
                    "Save to your library",
                    AppIcons.plus(),
                    onSave,
                )
            }
            // While playback is Loading, the play button is replaced by a spinner of the same
            // footprint so the row does not shift; with canPlay false, neither is shown.
            if (item.canPlay) {
                if (item.playback == SourcePlayback.Loading) {
                    InspectorAvailabilityLoading()

                } else {
                    InspectorAvailabilityActionButton(
                        "Play",
                        AppIcons.playFill(),
                        item.onPlay,
                    )
                }
            }
            if (item.canOpen) {
                InspectorAvailabilityActionButton(
                    "Open",
                    AppIcons.arrowSquareOut(),
                    item.onOpen,
                )
            }
        }
    }
}

/**
 * Spinner placeholder sized to match InspectorAvailabilityActionButton: a minSize box with a 20
 * spinner in compact chrome, otherwise a 24dp box with a 16 spinner.
 */
@Composable
private fun InspectorAvailabilityLoading() {
    val compact = LocalShellChrome.current == ShellChrome.Compact
    Box(
        modifier = Modifier
            .size(if (compact) minSize else 24.dp)
            .testTag("inspector-availability-loading"),
        contentAlignment = Alignment.Center,
    ) {
        tangleSpinner(
            size = if (compact) TangleIconSize.Icon20 else TangleIconSize.Icon16,
            color = DesignColors.LightTheme.LightPrimary.tone4,
        )
    }
}

/**
 * Trailing action for an availability row. The label serves as the accessible name in both
 * layouts, and also as tooltip text in the non-compact one.
 */
@Composable
fun InspectorAvailabilityActionButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // Compact chrome shows an icon-only button; otherwise a tooltip area with a label popup.
    if (LocalShellChrome.current == ShellChrome.Compact) {
        // The icon carries no description because the box's semantics already set the label and
        // the Button role, so a screen reader announces it once.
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
                size = TangleIconSize.Icon20,
                tint = DesignColors.LightTheme.LightPrimary.tone4,
            )
        }
    } else {
        // This flag drives only the long-press popup below. It is separate from whatever the
        // tooltip area shows on hover, and it is remembered per call site, so each button tracks
        // its own popup.
        var showTooltip by remember {
          mutableStateOf(false)
        }
        TangleTooltipArea(
          tooltip = {
            TangleTooltipText(label)
          },
        ) {
          TangleIconButton(
            onClick = onClick,
            icon = icon,
            contentDescription = label,
            size = TangleIconButtonSize.ExtraSmall,
            appearance = TangleButtonAppearance.Ghost,
            tone = TangleButtonTone.Neutral,
            onLongClick = { showTooltip = true },
          )
        }

        // A long press keeps the tooltip open until it is dismissed.
        if (showTooltip) {
          TangleTooltipPopup(
            onDismissRequest = { showTooltip = false },
          ) {
            TangleTooltipText(label)
          }
        }
    }
}


/**
 * Wraps action groups under a titled section; each inner list becomes its own list group, stacked
 * with stackGap spacing.
 */
@Composable
fun InspectorListActions(
    title: String,
    actions: List<List<InspectorListAction>>,
) {
    InspectorSection(
        title = title,
    ) {
        renderActionGroups(groups = actions)

    }
}

/**
 * A loading action shows a spinner in the leading slot ahead of any source or icon. An action
 * without an icon falls back to the placeholder icon.
 */
@Composable
private fun InspectorListActionItem(item: InspectorListAction) {
    // Position reported by onGloballyPositioned, read when the item is clicked.
    val anchorOffset = remember { mutableStateOf(IntOffset.Zero) }
    // The test tag applies only when the action has one; onGloballyPositioned is chained either
    // way, so the anchor is always captured.
    TangleListItem(
        title = item.label,
        modifier = (item.testTag?.let { Modifier.testTag(it) } ?: Modifier)
            .onGloballyPositioned { captureActionOffset(anchorOffset, it) },
        subtitle = item.secondaryText,
        leading = if (item.isLoading) {
            TangleListItemLeading.Loading
        } else if (item.source != null) {
            TangleListItemLeading.Source
        } else {
            TangleListItemLeading.Icon
        },
        icon = item.icon ?: AppIcons.placeholder(),
        sourceKind = item.source,
        trailing = item.trailing,
        // A loading action takes no click until it is done.
        onClick = if (item.isLoading) null else ({ invokeAction(item, anchorOffset) }),
    )
}

/**
 * A source's or a track's playlists, tags or locations as a titled row of tags, each calling
 * [onItemClick] with its id. While [showAdd], the section's add icon calls [onAddPositioned] (at
 * the icon) or [onAdd]; [expanded] shows every tag, otherwise six and a button that asks
 * [onShowMore] for the rest.
 */
@Composable
private fun TagSection(
    title: String,
    items: List<InspectorSourceCollectionItem>,
    source: SourceKind,
    showAdd: Boolean = false,
    addLabel: String? = null,
    addCollection: InspectorSourceCollectionKind = InspectorSourceCollectionKind.Tags,
    expanded: Boolean = false,
    controlsEnabled: Boolean = true,
    onItemClick: (String) -> Unit = ::ignoreText,
    onShowMore: (InspectorSourceCollectionKind) -> Unit = ::ignoreCollectionKind,
    onAdd: () -> Unit = ::ignoreAction,
    onAddPositioned: ((IntOffset) -> Unit)? = null,
) {
    // Anchor for the "Show more" button inside renderTagRow; the add icon's position is handled by
    // InspectorSection instead.
    val anchorOffset = remember { mutableStateOf(IntOffset.Zero) }
    InspectorSection(
        title = title,
        showAddIcon = showAdd,
        onAddClick = onAdd,
        onAddClickWithPosition = onAddPositioned,
        addContentDescription = addLabel,
    ) {
        // With add shown, the text names the collection, e.g. "No " plus the lowercased
        // pluralLabel plus " yet."; without add it uses a generic line. addCollection defaults to
        // Tags, so a caller that omits it gets the Tags label.
        if (items.isEmpty()) {
            InspectorEmptyText(
                text = if (showAdd) {
                    "No ${addCollection.pluralLabel.lowercase()} yet."
                } else {
                    "No items in this section yet."
                },
            )
        } else {
            // moreLabel is always null here, so the more button, when shown, reports the
            // collection kind through onShowMore; onMoreClick and onMoreOffset are never reached
            // from this path.
            renderTagSection(
                showAllTags = expanded,
                tags = items,
                tagsClickable = controlsEnabled,
                moreLabel = null,
                onMoreClick = ::ignoreAction,
                onMoreKind = onShowMore,
                collectionKind = addCollection,
                onMoreOffset = null,
                defaultSource = source,
                onTagSelect = onItemClick,
                anchorOffset = anchorOffset,
            )
        }
    }
}

@Composable
private fun InspectorEmptyText(text: String) {
    TangleText(
        text = text,
        style = TangleDesignSystem.typography.body,
        color = DesignColors.DarkTheme.DarkPrimary.tone4,
    )
}

@Composable
private fun InspectorTrackMatchingSection(
    data: InspectorTrackMatchingData,
) {
    InspectorSection(
        title = "Track matching",
        modifier = Modifier.testTag("inspector-track-matching"),
    ) {
        // Status text over a tonal primary button, in a section carrying a test tag.
        renderTrackMatching(data)
    }
}

/** [InspectorAlsoAvailableOnSection] under the name and parameters the library's unsaved track calls it by. */
@Composable
fun AlsoAvailableOnSection(entries: List<InspectorTrackAvailabilityItem>, isLoading: Boolean, notFoundMessage: String?) =
    InspectorAlsoAvailableOnSection(entries, isLoading, notFoundMessage)

/**
 * Lists other providers for a track, each in its own list group, in a column that animates its
 * height over 200 ms as rows come and go.
 */
@Composable
fun InspectorAlsoAvailableOnSection(
  items: List<InspectorTrackAvailabilityItem>,
  isLoading: Boolean,
  emptyMessage: String? = null,
) {
    InspectorSection(title = "Also available on") {
      Column(
        modifier = Modifier.animateContentSize(
          animationSpec = tween(
            durationMillis = 200,
            easing = MotionTokens.MotionAliases.emphasizedEasing,
          ),
        ),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.s),
        horizontalAlignment = Alignment.Start,
      ) {
        // Each row is wrapped in AnimatedVisibility with a shrink-and-fade exit, and the column's
        // animateContentSize eases the height of what remains.
        items.forEach { item ->
          AnimatedVisibility(
            visible = true,
            exit = shrinkVertically(
              animationSpec = tween(
                durationMillis = 200,
                easing = MotionTokens.MotionAliases.emphasizedEasing,
              ),
            ) + fadeOut(
              animationSpec = tween(
                durationMillis = 200,
                easing = MotionTokens.MotionAliases.emphasizedEasing,
              ),
            ),
          ) {
            AlsoAvailableOnContent(data = item)
          }
        }

        // Loading takes precedence over the empty message, which shows only when not loading,
        // there are no items, and a message was given.
        if (isLoading) {
          // A placeholder row with no click handler, so it cannot be mistaken for a provider
          // entry.
          TangleListGroup(content = InspectorScenarioContentSingletons.loadingSection)
        } else if (items.isEmpty() && emptyMessage != null) {
          TangleText(
            text = emptyMessage,
            style = TangleDesignSystem.typography.bodySmall,
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
          )
        }
      }
    }
}

/**
 * Lists the track's sources in a single list group, with the same 200 ms emphasized size animation
 * as the availability section.
 */
@Composable
fun InspectorTrackSourcesSection(
  sources: List<InspectorTrackSourceItem>,
  preferredKind: SourceKind? = null,
  title: String = "Sources",
) {
    InspectorSection(title = title) {
      Column(
        modifier = Modifier.animateContentSize(
          animationSpec = tween(
            durationMillis = 200,
            easing = MotionTokens.MotionAliases.emphasizedEasing,
          ),
        ),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.s),
        horizontalAlignment = Alignment.Start,
      ) {
        TangleListGroup {
          sources.forEach { source ->
            AnimatedVisibility(
              visible = true,
              // Only the selected source animates in; the others appear at once.
              enter = if (source.source == preferredKind) {
                expandVertically(
                  animationSpec = tween(
                    durationMillis = 200,
                    easing = MotionTokens.MotionAliases.emphasizedEasing,
                  ),
                ) + fadeIn(
                  animationSpec = tween(
                    durationMillis = 200,
                    easing = MotionTokens.MotionAliases.emphasizedEasing,
                  ),
                )
              } else {
                // EnterTransition.None means non-selected rows appear at full size on first
                // composition, so only the selected row animates. Comparing against a null
                // preferredKind matches nothing, so then no row animates.
                EnterTransition.None
              },
            ) {
              TangleListItem(
                title = source.label,
                subtitle = source.secondaryText,
                leading = TangleListItemLeading.Source,
                sourceKind = source.source,
                trailing = TangleListItemTrailing.None,
                onClick = source.onClick,
              )
            }
          }
        }
      }
    }
}

// Renders action lists, tag rows and sections, and the track matching block, along with
// the helpers that capture anchor offsets and invoke click callbacks.

// Stores the window position just below the action row as the menu anchor.
private fun captureActionOffset(offsetState: MutableState<IntOffset>, coordinates: LayoutCoordinates) {
    // positionInWindow gives floats; adding the height moves the anchor to the bottom edge, and
    // toInt truncates, so y 100.6 with height 48 gives 148.
    val pos = coordinates.positionInWindow()
    offsetState.value = IntOffset(pos.x.toInt(), (pos.y + coordinates.size.height).toInt())
}

/**
 * A positioned handler takes precedence over onClick and receives the last captured offset, which
 * is still IntOffset.Zero if the row has not been laid out yet.
 */
private fun invokeAction(item: InspectorListAction, offsetState: MutableState<IntOffset>) {
    val onClickPositioned = item.onClickPositioned
    if (onClickPositioned != null) {
        onClickPositioned(offsetState.value)
    } else {
        item.onClick()
    }
}

/**
 * Emits one list item per action, in list order, inside the caller's list group.
 */
@Composable
private fun renderActionItems(items: List<InspectorListAction>) {
    items.forEach { item ->
        InspectorListActionItem(item)
    }
}

@Composable
private fun renderActionGroups(groups: List<List<InspectorListAction>>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.stackGap),
        horizontalAlignment = Alignment.Start,
    ) {
        groups.forEach { items ->
            tangleListGroup {
                renderActionItems(items)
            }
        }
    }
}

@Composable
private fun renderTagRow(
    showAllTags: Boolean,
    tags: List<InspectorSourceCollectionItem>,
    tagsClickable: Boolean,
    moreLabel: String?,
    onMoreClick: () -> Unit,
    onMoreKind: (InspectorSourceCollectionKind) -> Unit,
    collectionKind: InspectorSourceCollectionKind,
    onMoreOffset: ((IntOffset) -> Unit)?,
    defaultSource: SourceKind,
    onTagSelect: (String) -> Unit,
    anchorOffset: MutableState<IntOffset>,
) {
    // A collapsed section shows at most six tags. For example, 10 collapsed tags show 6,
    // hiddenTagCount is 4 and the button reads "Show 4 more". 3 tags give a count coerced from -3
    // up to 0, so no button. Expanded, all 10 show and there is no button unless a moreLabel is
    // given.
    val initialTagCount = 6
    tags.take(if (showAllTags) tags.size else initialTagCount).forEach { item: InspectorSourceCollectionItem ->
        val onClick = if (tagsClickable) ({
            item.onClick?.invoke() ?: onTagSelect(item.id)
        }) else null
        TangleCollectionTag(
            label = item.label,
            source = item.source ?: defaultSource,
            size = TangleCollectionTagSize.Medium,
            status = item.status,
            onClick = onClick,
        )
    }
    val hiddenTagCount = (tags.size - initialTagCount).coerceAtLeast(0)
    // The button needs clickable tags, plus either an explicit moreLabel or a collapsed section
    // that hides tags.
    if (tagsClickable && (moreLabel != null || (!showAllTags && hiddenTagCount > 0))) {
        TangleButton(
            label = moreLabel ?: "Show $hiddenTagCount more",
            onClick = {
                when {
                    // With a moreLabel, a positioned handler gets the anchor written by this
                    // button's own onGloballyPositioned; without a label, the button asks for its
                    // collection kind to be expanded.
                    moreLabel != null && onMoreOffset != null -> onMoreOffset(anchorOffset.value)
                    moreLabel != null -> onMoreClick()
                    else -> onMoreKind(collectionKind)
                }
            },
            modifier = Modifier.onGloballyPositioned { coordinates ->
                val pos = coordinates.positionInWindow()
                anchorOffset.value = IntOffset(pos.x.toInt(), (pos.y + coordinates.size.height).toInt())
            },
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
        )
    }
}

/**
 * Wraps renderTagRow in a FlowRow, so tags and the more button wrap onto new lines with chipGap
 * spacing in both directions.
 */
@Composable
private fun renderTagSection(
    showAllTags: Boolean,
    tags: List<InspectorSourceCollectionItem>,
    tagsClickable: Boolean,
    moreLabel: String?,
    onMoreClick: () -> Unit,
    onMoreKind: (InspectorSourceCollectionKind) -> Unit,
    collectionKind: InspectorSourceCollectionKind,
    onMoreOffset: ((IntOffset) -> Unit)?,
    defaultSource: SourceKind,
    onTagSelect: (String) -> Unit,
    anchorOffset: MutableState<IntOffset>,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.chipGap),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.chipGap),
    ) {
        renderTagRow(
            showAllTags = showAllTags,
            tags = tags,
            tagsClickable = tagsClickable,
            moreLabel = moreLabel,
            onMoreClick = onMoreClick,
            onMoreKind = onMoreKind,
            collectionKind = collectionKind,
            onMoreOffset = onMoreOffset,
            defaultSource = defaultSource,
            onTagSelect = onTagSelect,
            anchorOffset = anchorOffset,
        )
    }
}

@Composable
private fun renderTrackMatching(data: InspectorTrackMatchingData) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.stackGap),
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText(
            text = data.status,
            style = TangleDesignSystem.typography.statusStyle,
            color = DesignColors.DarkTheme.DarkPrimary.tone4,

        )
        TangleButton(
            label = data.primaryLabel,
            onClick = data.onPrimary,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
        )
    }
}

/**
 * No-op defaults for TagSection's callbacks, so a section can be drawn without handlers.
 */
private fun ignoreText(text: String) = Unit

private fun ignoreCollectionKind(kind: InspectorSourceCollectionKind) = Unit

private fun ignoreAction() = Unit

/**
 * Rekordbox gets its own wording; every other kind uses the given name, e.g. "Spotify" gives
 * "Changes go between Tangle and Spotify by themselves. Manage in Settings."
 */
fun syncNotice(kind: SourceKind, sourceName: String): String {
    return if (kind == SourceKind.Rekordbox) {
        "Changes go to Rekordbox as you make them. Manage in Settings."
    } else {
        "Changes go between Tangle and $sourceName by themselves. Manage in Settings."
    }
}

fun isRekordbox(kind: SourceKind): Boolean = kind == SourceKind.Rekordbox

/**
 * The name comes from SourceKindMapper, not from the caller; useIn picks the "Open in" wording
 * over plain "Open".
 */
fun openInLabel(kind: SourceKind, useIn: Boolean): String {
    val sourceName = SourceKindMapper.label(kind)
    return if (useIn) "Open in $sourceName" else "Open $sourceName"
}

/**
 * Skips the play call while that source's playback is still Loading, so taps during loading have
 * no effect.
 */
fun runIfNotLoading(item: InspectorTrackAvailabilityItem) {
    if (item.playback != SourcePlayback.Loading) {
        item.onPlay()
    }
}

/**
 * A filter shows only its identity header, with duration and track-count stats.
 */
@Composable
fun InspectorFilterContent(filter: InspectorFilterContentData) {
    InspectorIdentity(
        content = InspectorContent.Filter(
            icon = filter.icon,
            name = filter.name,
            stats = listOf(
                InspectorStat("DURATION", filter.durationLabel),
                InspectorStat("TRACKS", filter.trackCountLabel),
            ),
        ),
    )
}

/**
 * Library scope: an identity header with duration, track and list counts, then a fixed explanatory
 * section whose content comes from InspectorScenarioContentSingletons.
 */
@Composable
fun InspectorLibraryContent(library: InspectorLibraryContentData) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        InspectorIdentity(
            content = InspectorContent.Library(
                stats = listOf(
                    InspectorStat("DURATION", library.durationLabel),
                    InspectorStat("TRACKS", library.trackCountLabel),
                    InspectorStat("LISTS", library.listCountLabel),
                ),
            ),
        )
        InspectorSection(
            title = "Make your collection work for you",
            content = InspectorScenarioContentSingletons.findAndSyncSection,
        )
    }
}

/**
 * Captured scope: fixed icon, title and subtitle, three count stats, then a fixed explainer
 * section.
 */
@Composable
fun InspectorCapturedContent(captured: InspectorCapturedContentData) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        InspectorIdentity(
            content = InspectorContent.Scope(
                icon = AppIcons.shareFat(),
                title = "Captured",
                subtitle = "Music from posts you share",
                stats = listOf(
                    InspectorStat("POSTS", captured.postCountLabel),
                    InspectorStat("TRACKS", captured.trackCountLabel),
                    InspectorStat("FOUND", captured.foundCountLabel),
                ),
            ),
        )
        InspectorSection(
            title = "From a post to your library",
            content = InspectorScenarioContentSingletons.shareSection,
        )
    }
}

/**
 * Hidden scope: the same shape as the captured scope, with two stats.
 */
@Composable
fun InspectorHiddenContent(hidden: InspectorHiddenContentData) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        InspectorIdentity(
            content = InspectorContent.Scope(
                icon = AppIcons.eyeSlash(),
                title = "Hidden tracks",
                subtitle = "Out of the way, never deleted",
                stats = listOf(
                    InspectorStat("DURATION", hidden.durationLabel),
                    InspectorStat("TRACKS", hidden.trackCountLabel),
                ),
            ),
        )
        InspectorSection(
            title = "Hiding tracks",
            content = InspectorScenarioContentSingletons.hiddenSection,
        )
    }
}

/**
 * Takes no data: a workspace header followed by two fixed explainer sections.
 */
@Composable
fun InspectorSyncResolveContent() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        InspectorIdentity(
            content = InspectorContent.Workspace(title = "Sync & resolve"),
        )
        InspectorSection(
            title = "Syncing sources",
            content = InspectorScenarioContentSingletons.syncSection,
        )
        InspectorSection(
            title = "Resolving duplicates",
            content = InspectorScenarioContentSingletons.mergeSection,
        )
    }
}

/**
 * The default argument is sample Rekordbox playlist data with two combined lists and two action
 * groups; none of its actions has a click handler.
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
                    icon = AppIcons.arrowsClockwise,
                    trailing = TangleListItemTrailing.None,
                ),
                InspectorListAction(
                    label = "Detach playlist",
                    icon = AppIcons.arrowsSplit,
                    trailing = TangleListItemTrailing.Chevron,
                ),
                InspectorListAction(
                    label = "Combine lists",
                    icon = AppIcons.arrowsMerge,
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
                    icon = AppIcons.trash,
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
    val sourceKind = v.source
    // listOfNotNull drops the LISTS stat when listCountLabel is null, so the header shows either
    // two or three stats.
    val stats = listOfNotNull(
        InspectorStat(label = "DURATION", value = v.durationLabel),
        InspectorStat(label = "TRACKS", value = v.trackCountLabel),
        v.listCountLabel?.let { InspectorStat(label = "LISTS", value = it) },
    )
    // editState is built only while the name is being edited. The pending-sync handler is withheld
    // while a pending sync is loading, and the in-progress flag is passed alongside it.
    InspectorIdentity(
        content = InspectorContent.List(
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
        // Drawn only when both the shared title and body are present; the section title is empty
        // because the card carries its own heading.
        ListSharedInfoContent(v)
    }
    // The combined-lists section appears only when there is at least one combined list.
    if (v.combinedLists.isNotEmpty()) {
        InspectorSection(title = "Combined lists") {
            ListCombinedListsContent(v)
        }
    }
    // Track matching section
v.trackMatching?.let { data ->
        InspectorTrackMatchingSection(data)
    }
    // An empty actionGroups list drops the Actions section entirely.
    if (v.actionGroups.isNotEmpty()) {
        InspectorListActions(
            title = "Actions",
            actions = v.actionGroups,
        )
    }
}
}

/**
 * Track panel: an identity header (or, without it, bare stats and metadata), then playlist, tag
 * and location sections, sources, other providers, an optional slot, and finally the actions.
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
    // Expansion is local state keyed by collection kind. onShowMore only ever adds kinds, so a
    // section stays expanded until this composable leaves composition.
    var expandedKinds by remember { mutableStateOf(emptySet<InspectorSourceCollectionKind>()) }
    if (showHeader) {
        InspectorIdentity(
            content = InspectorContent.Track(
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
        // Without the header, stats appear only when showStats is set and there are any.
        if (showStats && v.stats.isNotEmpty()) {
            InspectorStatsRow(stats = v.stats)
        }
        // Metadata otherwise shown in the identity header
if (v.metadata.isNotEmpty()) {
            InspectorMeta(rows = v.metadata)
        }
    }
    // With source split enabled, the Playlists and Tags sections show even when empty, so their
    // add icons stay reachable. Add is always on here, and tags without their own source are drawn
    // as Spotify.
    if (v.playlists.isNotEmpty() || isSourceSplitEnabled) {
        TagSection(
            title = "Playlists",
            items = v.playlists,
            source = SourceKind.Spotify,
            showAdd = true,
            addLabel = "Add to playlist",
            addCollection = InspectorSourceCollectionKind.Playlists,
            expanded = InspectorSourceCollectionKind.Playlists in expandedKinds,
            onItemClick = v.onCollectionItemClick,
            onShowMore = { expandedKinds = expandedKinds + it },
            onAdd = v.onAddPlaylist,
            onAddPositioned = v.onAddPlaylistPositioned,
        )
    }
    if (v.tags.isNotEmpty() || isSourceSplitEnabled) {
        // No addCollection is passed, so the kind defaults to Tags, which matches the
        // expandedKinds key read on the line above.
        TagSection(
            title = "Tags",
            items = v.tags,
            source = SourceKind.Spotify,
            showAdd = true,
            addLabel = "Add to tag",
            expanded = InspectorSourceCollectionKind.Tags in expandedKinds,
            onItemClick = v.onCollectionItemClick,
            onShowMore = { expandedKinds = expandedKinds + it },
            onAdd = v.onAddTag,
            onAddPositioned = v.onAddTagPositioned,
        )
    }
    // Locations have no add action, so an empty list shows no section; tags without their own
    // source fall back to Files.
    if (v.locations.isNotEmpty()) {
        TagSection(
            title = "Locations",
            items = v.locations,
            source = SourceKind.Files,
            addCollection = InspectorSourceCollectionKind.Locations,
            expanded = InspectorSourceCollectionKind.Locations in expandedKinds,
            onItemClick = v.onCollectionItemClick,
            onShowMore = { expandedKinds = expandedKinds + it },
        )
    }
    if (v.sources.isNotEmpty()) {
        // highlightSource becomes preferredKind, so only that source's row animates in.
        InspectorTrackSourcesSection(sources = v.sources, preferredKind = v.highlightSource)
    }
    // Shown when there are providers, a lookup is running, or a not-found message exists.
    if (v.availablePlatforms.isNotEmpty() || v.isLookingForPlatforms || v.noAvailablePlatformsMessage != null) {
        InspectorAlsoAvailableOnSection(
            items = v.availablePlatforms,
            isLoading = v.isLookingForPlatforms,
            emptyMessage = v.noAvailablePlatformsMessage,
        )
    }
    // Optional source-split slot, rendered before the actions.
sourceSplitAction?.invoke()
    // The split and duplicate rows are conditional and copy is always added, so the single group
    // holds one to three actions.
    val actions = buildList {
        if (v.showSplitAction) {
            add(
                InspectorListAction(
                    label = "Split track",
                    secondaryText = "Separate this track into independent sources.",
                    icon = AppIcons.circlesThree,
                    trailing = TangleListItemTrailing.Chevron,
                    onClick = v.onSplit,
                )
            )
        }
        // e.g. duplicateCount 0 omits the row, while 3 adds a row labelled by
        // formatDuplicateCount(3).
        if (v.duplicateCount > 0) {
            add(
                InspectorListAction(
                    label = formatDuplicateCount(v.duplicateCount),
                    secondaryText = "Review and resolve",
                    icon = AppIcons.intersect,
                    trailing = TangleListItemTrailing.Chevron,
                    onClick = v.onDuplicates,
                )
            )
        }
        add(
            InspectorListAction(
                label = "Copy artist & title",
                icon = AppIcons.copy,
                trailing = TangleListItemTrailing.None,
                onClick = v.onCopy,
            )
        )
    }
    InspectorListActions(
        title = "Actions",
        actions = listOf(actions),
    )
}
}

/**
 * Rows appear in this order, and each condition mirrors one term of the visibility check in
 * InspectorSourceContent, so the group is non-empty whenever it is drawn.
 */
@Composable
private fun ColumnScope.SourceContent(data: InspectorSourceContentData, filesLocalOnly: Boolean, showsOpenRow: Boolean) {
    tangleListGroup {
        // The live-sync row opens source settings, the same handler as the settings row.
        if (data.liveSync) {
            TangleListItem(
                title = "Live sync",
                subtitle = syncNotice(data.source, data.name),
                trailing = TangleListItemTrailing.Chevron,
                icon = AppIcons.lightning,
                onClick = data.onSourceSettings,
            )
        }
        // With live sync on a Rekordbox source, the manual sync row is hidden; other sources can
        // show both rows.
        if (data.showSyncAction && !(data.liveSync && isRekordbox(data.source))) {
            // While syncing, the row shows a spinner, and takeUnless removes its click handler so
            // another sync cannot be started from this row.
            TangleListItem(
                title = if (filesLocalOnly) "Sync Files" else "Sync ${data.name}",
                leading = if (data.isSyncing) TangleListItemLeading.Loading else TangleListItemLeading.Icon,
                trailing = TangleListItemTrailing.None,
                icon = AppIcons.arrowsClockwise,
                onClick = data.onSync.takeUnless { data.isSyncing },
            )
        }
        // The join row appears only when a handler exists, and carries a test tag for UI tests.
        data.onJoinSharedPlaylist?.let {
            TangleListItem(
                title = "Join shared playlist…",
                subtitle = "Paste an invite link someone sent you.",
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
        if (data.duplicateCount > 0) {
            TangleListItem(
                title = formatDuplicateCount(data.duplicateCount),
                subtitle = "Review and resolve.",
                trailing = TangleListItemTrailing.Chevron,
                icon = AppIcons.intersect,
                onClick = data.onDuplicates,
            )
        }
        // Driven by showAnalysisAction from the caller, so Files and Tangle sources never get this
        // row.
        if (showsOpenRow) {
            TangleListItem(
                title = openLabel(data.source, data.name),
                leading = TangleListItemLeading.Source,
                sourceKind = data.source,
                trailing = TangleListItemTrailing.External,
                onClick = data.onOpenSource,
            )
        }
    }
}

/**
 * orEmpty covers null text, though the caller draws this card only when both title and body exist;
 * the tip footer is built only when a hint is given.
 */
@Composable
private fun ColumnScope.ListSharedInfoContent(data: InspectorListContentData) {
    InspectorInfoCard(
        header = {
            InspectorInfoItem(
                icon = AppIcons.users,
                title = data.sharedInfoTitle.orEmpty(),
                body = data.sharedInfoBody.orEmpty(),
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
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemGap),
    ) {
        // Card backgrounds use the same tone5 default and tone6 hover colours as the availability
        // rows.
        data.combinedLists.forEach { card ->
            TangleCard(
                data = TangleCardData(
                    appearance = card.appearance,
                    title = card.title,
                    secondary = card.secondary,
                    counter = card.counter,
                    source = card.source,
                    listType = card.listType,
                    dotTone = card.dotTone,
                    counterWarningPrefixLength = card.counterWarningPrefixLength,
                    defaultBackground = DesignColors.ContrastTheme.ContrastPrimary.tone5,
                    hoverBackground = DesignColors.ContrastTheme.ContrastPrimary.tone6,
                ),
                onClick = card.onClick,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Each provider row sits in its own list group, inside the caller's AnimatedVisibility scope.
 */
@Composable
private fun AnimatedVisibilityScope.AlsoAvailableOnContent(data: InspectorTrackAvailabilityItem) {
    tangleListGroup {
        InspectorAvailabilityListItem(item = data)
    }
}
