package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntOffset
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTag
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTagSize
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.tangleListGroup
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.trackmatch.ui.shell.combine.InspectorTrackMatchingData

// Renders action lists, tag rows and sections, and the track matching block, along with
// the helpers that capture anchor offsets and invoke click callbacks.

// Stores the window position just below the action row as the menu anchor.
private fun captureActionOffset(offsetState: MutableState<IntOffset>, coordinates: LayoutCoordinates) {
    // The offset is the bottom-left corner of the measured row in window pixels, truncated to
    // whole pixels; a row at y 120.6 with height 40 yields y 160.
    val pos = coordinates.positionInWindow()
    setOffset(
        offsetState,
        IntOffset(pos.x.toInt(), (pos.y + coordinates.size.height).toInt()),
    )
}

private fun invokeAction(item: InspectorListAction, offsetState: MutableState<IntOffset>) {
    val onClickPositioned = item.onClickPositioned
    if (onClickPositioned != null) {
        // A positioned callback, when present, replaces onClick entirely, so an item never fires
        // both.
        onClickPositioned(getOffset(offsetState))
    } else {
        item.onClick()
    }
}

@Composable
private fun renderActionItems(items: List<InspectorListAction>) {
    items.forEach { item ->
        ListActionItem(item)
    }
}

@Composable
private fun renderActionGroups(groups: List<List<InspectorListAction>>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.stackGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each group becomes its own list group, separated by the stack gap; an empty groups list
        // renders an empty column.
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
    val initialTagCount = 6
    // Collapsed rows show at most six tags; take() on a shorter list returns all of them, so no
    // bounds check is needed.
    tags.take(if (showAllTags) tags.size else initialTagCount).forEach { item: InspectorSourceCollectionItem ->
        val onClick = if (tagsClickable) ({
            // A per-item click handler takes precedence; the shared onTagSelect with the tag id
            // runs only when the item has none.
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
    // Counts the tags beyond the first six, clamped at zero so a list shorter than six gives 0
    // rather than a negative count; with 10 tags this is 4, shown as "Show 4 more".
    val hiddenTagCount = (tags.size - initialTagCount).coerceAtLeast(0)
    // The button appears only when tags are clickable, and then either because a caller supplied
    // its own label or because tags are collapsed and some are hidden. An explicit moreLabel shows
    // the button even when every tag fits or all are already shown.
    if (tagsClickable && (moreLabel != null || (!showAllTags && hiddenTagCount > 0))) {
        TangleButton(
            label = moreLabel ?: "Show $hiddenTagCount more",
            onClick = {
                when {
                    // An explicit label with a positioned callback wins: it receives the stored
                    // anchor offset so the caller can place a menu under the button. Without a
                    // label the button only expands this collection kind.
                    moreLabel != null && onMoreOffset != null -> onMoreOffset(getAnchorOffset(anchorOffset))
                    moreLabel != null -> onMoreClick()
                    else -> onMoreKind(collectionKind)
                }
            },
            modifier = Modifier.onGloballyPositioned { coordinates ->
                val pos = coordinates.positionInWindow()
                // Anchors at the bottom-left of the button in window coordinates, refreshed on
                // every layout pass so the offset follows scrolling and reflow; before the first
                // layout the state holds whatever it was created with.
                setAnchorOffset(
                    anchorOffset,
                    IntOffset(pos.x.toInt(), (pos.y + coordinates.size.height).toInt()),
                )
            },
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
        )
    }
}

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
    // The "more" button is emitted as the last child of the same flow row, so it wraps with the
    // tags instead of sitting on its own line.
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
            style = TangleDesignSystem.typography.statusText,
            tone = DesignColors.DarkTheme.DarkPrimary.instance.secondaryText,
        )
        TangleButton(
            label = data.primaryLabel,
            onClick = data.onPrimary,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
        )
    }
}

private fun ignoreText(text: String) = Unit

private fun ignoreCollectionKind(kind: InspectorSourceCollectionKind) = Unit

private fun ignoreAction() = Unit
