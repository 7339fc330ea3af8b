/*
 * Shows the full-width "Combine lists" dialog where the user ticks other lists to merge with the
 * one that opened it. The caller's model supplies candidates, the current selection and whether
 * review is allowed. This composable keeps only view state: the search text, the platform filter
 * and which sections are collapsed. Sections are rebuilt through MergeSuggestions.buildSections
 * whenever those inputs change. Ticks go out through onSelect and the footer button through
 * onReview, and the private header composable draws each collapsible section title.
 */
package com.velnoro.app.ui.shell.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTag
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTagSize
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTagStatus
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogInsetOptions
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TanglePopoverCheckboxItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSearch
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.SourceKindMapper
import com.velnoro.music.ui.designsystem.icons.TangleIconSize

private val rowIndices = List(6) { it }

/**
 * The sheet never marks a list as selected by itself: checkboxes read model.selectedIds, so after
 * onSelect the caller must supply an updated model before a tick appears or disappears.
 */
@Composable
fun CombineListsCompactPickSheet(
    model: CombineListsCompactPickModel,
    onSelect: (CombineListCandidate) -> Unit,
    onDismiss: () -> Unit,
    onReview: () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // Starts empty and is fed both to buildSections and to the "No lists match" message.
    val query = remember { mutableStateOf("") }
    // Null means no platform filter, which is the state the "All" chip shows as selected.
    val sourceKind = remember { mutableStateOf<SourceKind?>(null) }
    // Keys of the sections that are currently collapsed.
    val selectedKeys = remember {
        // Starting with an empty set means every section opens expanded; the remember has no keys,
        // so collapsed sections stay collapsed as the model changes but reset when the sheet
        // leaves composition.
        mutableStateOf(emptySet<String>())
    }

    // Platforms offered as filter chips exclude the triggering list and locked candidates, keep
    // one entry per source, and sort by lowercased label so case does not affect order; for labels
    // "Zeta" and "alpha" the chips read alpha, Zeta.
    val availableSources = remember(model.candidates, model.triggeringListId) {
        model.candidates
            .filter { it.id != model.triggeringListId && !it.isSelectionLocked }
            .map { it.source }
            .distinct()
            .sortedBy { SourceKindMapper.label(it).lowercase() }
    }

    // Keyed on all five inputs, so every keystroke or chip tap rebuilds the sections, while plain
    // recompositions reuse the last result.
    val sections = remember(
        model.candidates,
        model.triggeringListId,
        model.trackIds,
        query.value,
        sourceKind.value,
    ) {
        MergeSuggestions.buildSections(
            model.candidates,
            model.triggeringListId,
            model.trackIds,
            query.value,
            sourceKind.value,
        )
    }
    // Counted from model.selectedLists, the same list drawn as tags in the scrolling row, so the
    // footer label, the tags and the status line agree.
    val selectedCount = model.selectedLists.size

    TangleDialog(
        header = TangleDialogHeader(
            title = "Combine lists",
            subtitle = "Pick the playlists and tags that are the same list on other " +
                "platforms. They’ll share one track list.",
        ),
        width = TangleDialogWidth.Full,
        bodyMode = TangleDialogBodyMode.Inset,
        onDismiss = onDismiss,
        footer = TangleDialogFooter(
            primaryLabel = if (model.canReview) "Review $selectedCount lists" else "Review",
            primaryEnabled = model.canReview,
            onPrimary = onReview,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
            primaryModifier = Modifier.testTag("combine-lists-review"),
        ),
        insets = TangleDialogInsetOptions(PaddingValues(), false),
    ) {
        // Filling the height lets the weighted LazyColumn below take whatever space the top
        // controls and the status line leave over.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .testTag("combine-lists-compact:pick"),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = spacing.space8),
                verticalArrangement = Arrangement.spacedBy(spacing.space12),
            ) {
                // Scrolls sideways so any number of selected tags stays on one line instead of
                // wrapping.
                Row(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = spacing.space16)
                        .testTag("combine-lists-compact:selected"),
                    horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                    verticalAlignment = Alignment.Top,
                ) {
                    model.selectedLists.forEach { selected ->
                        TangleCollectionTag(
                            label = selected.name,
                            source = selected.source,
                            size = TangleCollectionTagSize.Medium,
                            status = TangleCollectionTagStatus.Normal,
                        )
                    }
                }

                TanglePopoverSearch(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.padding(horizontal = spacing.space16),
                    placeholder = "Search your lists",
                )

                // The filter row is only drawn when at least two distinct platforms are available.
                if (availableSources.size > 1) {
                    Row(
                        modifier = Modifier
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = spacing.space16),
                        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Clearing the filter here hands null to buildSections, so candidates from
                        // every platform can appear again.
                        TangleChip(
                            label = "All",
                            selected = sourceKind.value == null,
                            onClick = { sourceKind.value = null },
                            modifier = Modifier.testTag(CombineListsCompactKeys.platformKey(null)),
                            showClose = false,
                        )
                        availableSources.forEach { source ->
                            TangleChip(
                                label = SourceKindMapper.label(source),
                                selected = sourceKind.value == source,
                                onClick = {
                                    sourceKind.value = if (sourceKind.value == source) null else source
                                },
                                modifier = Modifier.testTag(CombineListsCompactKeys.platformKey(source)),
                                showClose = false,
                            )
                        }
                    }
                }
            }

            // weight(1f) gives the list the remaining height, keeping the status text pinned at
            // the bottom.
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                sections.forEach { section ->
                    val collapsed = selectedKeys.value.contains(section.key)
                    // The "header:" and "empty:" prefixes keep these item keys apart from the row
                    // keys, which take the form sectionKey:candidateId.
                    item(key = "header:${section.key}") {
                        CombinePickSectionHeader(
                            section = section,
                            collapsed = collapsed,
                            onToggle = {
                                selectedKeys.value = if (collapsed) {
                                    selectedKeys.value - section.key
                                } else {
                                    selectedKeys.value + section.key
                                }
                            },
                        )
                    }
                    if (!collapsed) {
                        // The message quotes the trimmed query, so a search of "  rock " shows
                        // “rock”.
                        if (section.rows.isEmpty()) {
                            item(key = "empty:${section.key}") {
                                TangleText(
                                    text = "No lists match “${query.value.trim()}”",
                                    modifier = Modifier.padding(
                                        horizontal = spacing.space16,
                                        vertical = spacing.space12,
                                    ),
                                    style = TangleDesignSystem.typography.bodyMedium,
                                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                                )
                            }
                        }
                        // Row keys include the section key, so a candidate listed in two sections
                        // still gets two distinct keys.
                        items(
                            count = section.rows.size,
                            key = { index -> "${section.key}:${section.rows[index].candidate.id}" },
                        ) { index ->
                            val row = section.rows[index]
                            val candidate = row.candidate
                            // Checked state comes from the caller's model, not from local state,
                            // so it stays in step with the selected tags and count.
                            val isSelected = candidate.id in model.selectedIds
                            // Read-only candidates get a null callback and enabled = false, so
                            // they show their checked state but cannot be toggled.
                            TanglePopoverCheckboxItem(
                                label = candidate.name,
                                checked = isSelected,
                                onCheckedChange = if (candidate.isReadOnly) null else ({ onSelect(candidate) }),
                                modifier = Modifier.padding(horizontal = spacing.space16),
                                secondary = row.detail.takeIf { it.isNotBlank() },
                                kind = candidate.source,
                                enabled = !candidate.isReadOnly,
                                testTag = "combine-lists-candidate:${section.key}:${candidate.id}",
                            )
                        }
                    }
                }
            }

            // Always shown below the list, with text built from the same selectedCount the footer
            // uses.
            TangleText(
                text = MergeSuggestions.describeCount(selectedCount),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = spacing.space16, vertical = spacing.space8)
                    .testTag("combine-lists-compact:status"),
                style = TangleDesignSystem.typography.bodyMedium.copy(textAlign = TextAlign.Center),
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
            )
        }
    }
}

/**
 * Draws one section title row with the title in capitals, the section's row count and a caret,
 * plus the subtitle when the section is expanded; tapping anywhere on it calls onToggle.
 */
@Composable
private fun CombinePickSectionHeader(
    section: CombineListPickSection,
    collapsed: Boolean,
    onToggle: () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = if (collapsed) "Show ${section.title}" else "Hide ${section.title}") {
                onToggle()
            }
            .padding(
                start = spacing.space16,
                top = spacing.space16,
                end = spacing.space16,
                bottom = spacing.space6,
            )
            .testTag(CombineListsCompactKeys.sectionKey(section.key)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TangleText(
                text = section.title.uppercase(),
                modifier = Modifier.weight(1f),
                style = TangleDesignSystem.typography.labelLarge,
                color = DesignColors.DarkTheme.DarkPrimary.tone6,
            )
            // Shows the number of rows after search and platform filtering, because it reads the
            // rows of the section built from them.
            TangleText(
                text = section.rows.size.toString(),
                style = TangleDesignSystem.typography.bodySmall,
                color = DesignColors.DarkTheme.DarkPrimary.tone6,
            )
            // Caret points right when collapsed and down when expanded; contentDescription is null
            // because the click label already states what the tap does.
            TangleIcon(
                icon = if (collapsed) AppIcons.caretRight else AppIcons.caretDown,
                contentDescription = null,
                modifier = Modifier.padding(start = spacing.space4),
                size = TangleIconSize.Icon16,
                tint = DesignColors.LightTheme.LightPrimary.tone6,
            )
        }
        if (!collapsed) {
            // The subtitle is optional and is hidden together with the rows when the section is
            // collapsed.
            section.subtitle?.let { subtitle ->
                TangleText(
                    text = subtitle,
                    modifier = Modifier.padding(top = spacing.space4),
                    style = TangleDesignSystem.typography.bodySmall,
                    color = DesignColors.DarkTheme.DarkPrimary.tone6,
                )
            }
        }
    }
}
