package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.designsystem.components.TangleListItemLeading
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.trackmatch.ui.shell.combine.InspectorTrackMatchingData

@Composable
private fun InspectorListActionItem(item: InspectorListAction) {
    // Position reported by onGloballyPositioned, read when the item is clicked.
    val anchorOffset = remember { mutableStateOf(IntOffset.Zero) }
    TangleListItem(
        headline = item.label,
        modifier = (item.testTag?.let { Modifier.testTag(it) } ?: Modifier)
            .onGloballyPositioned { anchorOffset.captureWindowOffset(it) },
        supportingText = item.secondaryText,
        leadingContent = if (item.isLoading) {
            TangleListItemLeading.Loading
        } else if (item.source != null) {
            TangleListItemLeading.Source
        } else {
            TangleListItemLeading.Icon
        },
        icon = item.icon ?: AppIcons.placeholder(),
        sourceKind = item.source,
        trailingContent = item.trailing,
        onClick = if (item.isLoading) null else ({
            // The click uses the same placeholder fallback as the displayed icon, so the menu
            // header shows the icon seen in the row.
            val leadingIcon = item.icon ?: AppIcons.placeholder()
            val anchorRect =
                anchorOffset.value?.let { ItemActionAnchorRect(offset = it) }
            // Any id other than these three does nothing on click; the when is a statement and
            // needs no else branch.
            when (item.id) {
                InspectorListActionIds.TrackMoreActions -> openProductTrackMenu(
                    trackId = item.productId,
                    trackTitle = item.label,
                    trackSubtitle = item.secondaryText,
                    activeSourceIds = item.activeSourceIds,
                    activeSourceHintById = item.activeSourceHintById,
                    leadingIcon = leadingIcon,
                    ownerScope = item.ownerScope,
                    anchorRect = anchorRect,
                )

                InspectorListActionIds.CommitAddToTagMenu -> openCommitAddToTagMenu(
                    commitId = item.productId,
                    commitTitle = item.label,
                    commitSubtitle = item.secondaryText,
                    activeTagIds = item.activeCollectionIds,
                    leadingIcon = leadingIcon,
                    anchorRect = anchorRect,
                )

                InspectorListActionIds.TagMoreActions -> openCollectionMenu(
                    collectionId = item.productId,
                    collectionTitle = item.label,
                    collectionSubtitle = item.secondaryText,
                    collectionKind = item.collectionKind ?: InspectorSourceCollectionKind.Tags,
                    activeSourceIds = item.activeSourceIds,
                    activeSourceHintById = item.activeSourceHintById,
                    allowRemoveFromCollection = item.allowRemoveFromCollection,
                    leadingIcon = leadingIcon,
                    ownerScope = item.ownerScope,
                    anchorRect = anchorRect,
                )
            }
            // Returns Unit explicitly so the lambda's type does not depend on the when
            // expression's result.
            Unit
        }),
    )
}

@Composable
private fun InspectorTagSection(
    title: String,
    items: List<InspectorSourceCollectionItem>,
    sourceKind: SourceKind,
    expandable: Boolean = false,
    helperText: String? = null,
    collectionKind: InspectorSourceCollectionKind? = InspectorSourceCollectionKind.Tags,
    isMultiSelect: Boolean = false,
    addEnabled: Boolean = true,
    onTagSelected: (String) -> Unit = {},
    onCollectionKindChange: (InspectorSourceCollectionKind) -> Unit = {},
    onAdd: () -> Unit = {},
    onAddPositioned: ((IntOffset) -> Unit)? = null,
    testTag: String? = null,
) {
    val addAnchorOffset = remember { mutableStateOf(IntOffset.Zero) }
    InspectorSection(
        title = title,
        expandable = expandable,
        helperText = helperText,
        onAdd = if (addEnabled) onAdd else null,
        onAddPositioned = if (addEnabled) onAddPositioned else null,
    ) {
        // The list is capped only when it has more rows than the visible limit; with, say, a limit
        // of 5 rows of 56 dp, a 6-item list is clipped to 280 dp and a 5-item list keeps its
        // natural height.
        val maxHeight = if (items.size > INSPECTOR_COLLECTION_MAX_VISIBLE_ROWS) {
            INSPECTOR_COLLECTION_MAX_VISIBLE_ROWS * INSPECTOR_COLLECTION_ROW_HEIGHT_DP
        } else {
            null
        }
        if (items.isEmpty()) {
            InspectorEmptyText(
                text = if (addEnabled) {
                    "No ${collectionKind?.pluralLabel?.lowercase() ?: "sources"} yet."
                } else {
                    "No items in this section yet."
                },
            )
        } else if (isMultiSelect) {
            // Selection state comes from the items themselves, so each recomposition rebuilds it
            // from the current list.
            val selectedIds = items.filter { it.isSelected }.map { it.id }
            InspectorSourceCollectionMultiSelectList(
                items = items,
                selectedIds = selectedIds,
                onSelectionChange = { onCollectionKindChange(collectionKind ?: InspectorSourceCollectionKind.Tags) },
                sourceKind = sourceKind,
                enabled = addEnabled,
                modifier = if (maxHeight != null) {
                    Modifier.heightIn(max = maxHeight)
                } else {
                    Modifier
                },
            )
        } else {
            InspectorSourceCollectionSelectionList(
                items = items,
                sourceKind = sourceKind,
                supportsSelection = addEnabled || collectionKind != null,
                onSelect = { id -> onTagSelected(id) },
                modifier = if (maxHeight != null) {
                    Modifier.heightIn(max = maxHeight)
                } else {
                    Modifier
                },
            )
        }
    }
}

@Composable
private fun InspectorTrackMatchingSection(
    data: InspectorTrackMatchingData,
) {
    InspectorSection(
        title = "Track matching",
        modifier = Modifier.testTag("inspector-track-matching"),
    ) {
        // Only the exact lowercase "spotify" source type gets matching details; every other value
        // shows the notice and returns early.
        if (data.sourceType != "spotify") {
            InspectorEmptyText(text = "Track matching is only available for Spotify playlists.")
            return@InspectorSection
        }
        InspectorMetaField(
            label = "Matched to",
            value = data.resolvedVia.ifBlank { "not matched yet" },
        )
        InspectorMetaField(label = "Manual matches", value = data.manualMatchCount.toString())
        InspectorMetaField(label = "Not found", value = data.notFoundCount.toString())
        InspectorMetaField(label = "Pending", value = data.pendingCount.toString())
        InspectorMetaField(label = "Ignored", value = data.ignoredCount.toString())
    }
}
