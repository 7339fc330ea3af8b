package com.velnoro.p3.ui.shell.contextbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.ui.components.filters.FilterCatalogSnapshot
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.designsystem.DesignSystem
import com.velnoro.p3.ui.designsystem.components.PopoverScrollableColumn
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals

object FilterMenu {

    @Composable
    private fun MultiSelectFilterMenuBody(
        column: FilterColumn,
        query: String,
        catalog: FilterCatalogSnapshot,
        tags: List<Tag>,
        ids: List<String>,
        savedFilters: List<SavedFilter>,
        label: String,
        selectedTags: List<Tag>,
        selectedIds: List<String>,
        selectedLabels: List<String>,
        onChange: (List<Tag>, List<String>, List<String>) -> Unit,
    ) {
        val isCompact = ShellChromeLocals.chromeLocal.current == ShellChrome.Compact
        // Options are rebuilt only when an input changes. isCompact is a key because the compact
        // chrome builds them differently.
        val options = remember(column.id, query, catalog, tags, ids, savedFilters, label, isCompact) {
            buildOptions(column, query, catalog, tags, ids, savedFilters, label, isCompact)
        }
        // Tags are compared by associationKey rather than by equality, both here and when a tag is
        // deselected.
        val selectedTagKeys = selectedTags.mapTo(LinkedHashSet()) { it.associationKey }
        val selectedIdsSet = selectedIds.toSet()

        val orderedOptions = remember(options, selectedTagKeys, selectedIdsSet) {
            // The sort is stable, so selected options move to the top and both groups keep the
            // order buildOptions gave them. A tag option counts as selected by associationKey, and
            // any other option by id.
            val selectedFirst = options.sortedWith(compareByDescending<FilterMultiSelectOption> { option ->
                option.tag?.let { it.associationKey in selectedTagKeys }
                    ?: (option.id in selectedIdsSet)
            })
            selectedFirst
        }

        val spacing = DesignSystem.spacing

        if (isCompact) {
            // Duplicate labels are looked up across the unfiltered option list.
            val duplicateLabels = remember(column.id, catalog, tags, ids, savedFilters, label) {
                duplicatedLabels(
                    buildOptions(column, "", catalog, tags, ids, savedFilters, label, compact = true)
                        .map { it.label }
                )
            }

            val optionIsSelected: (FilterMultiSelectOption) -> Boolean = { option ->
                option.tag?.let { it.associationKey in selectedTagKeys }
                    ?: (option.id in selectedIdsSet)
            }

            compactMultiSelectList(
                column = column,
                orderedOptions = orderedOptions,
                duplicateLabels = duplicateLabels,
                optionIsSelected = optionIsSelected,
                selectedTags = selectedTags,
                selectedIds = selectedIds,
                selectedLabels = selectedLabels,
                onChange = onChange,
            )
        } else {
            val menuWidth = SizeTokens.ImageSizes.size480 - spacing.space64
            PopoverScrollableColumn(
                width = menuWidth,
                content = {
                    renderMultiSelectOptions(
                        orderedOptions, spacing, selectedTagKeys, selectedIdsSet, isCompact,
                        selectedTags, selectedIds, selectedLabels, onChange, column,
                    )
                },
            )
        }
    }

    private fun toggleSelection(
        option: FilterMultiSelectOption,
        currentlySelected: Boolean,
        selectedTags: List<Tag>,
        selectedIds: List<String>,
        selectedLabels: List<String>,
        onChange: (List<Tag>, List<String>, List<String>) -> Unit,
    ) {
        val tag = option.tag
        // A tag option changes only the tag list, and an option without a tag changes only the ids
        // and labels. The other lists are passed on unchanged.
        val nextTags = if (tag != null) {
            if (currentlySelected) {
                selectedTags.filterNot { it.associationKey == tag.associationKey }
            } else {
                // Nothing stops duplicates here. The caller passes currentlySelected, which
                // decides whether an option is added or removed.
                selectedTags + tag
            }
        } else {
            selectedTags
        }

        val nextIds = if (tag == null) {
            if (currentlySelected) {
                selectedIds.filterNot { it == option.id }
            } else {
                selectedIds + option.id
            }
        } else {
            selectedIds
        }

        val nextLabels = if (tag == null) {
            if (currentlySelected) {
                // Drop every label whose id at the same index matches this option
                selectedLabels.filterIndexed { i: Int, _: String -> selectedIds.getOrNull(i) != option.id }
            } else {
                selectedLabels + option.label
            }
        } else {
            selectedLabels
        }

        // The three lists are always passed on together, even when only one of them changed.
        onChange(nextTags, nextIds, nextLabels)
    }
}
