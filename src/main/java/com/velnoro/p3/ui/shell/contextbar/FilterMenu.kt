/*
 * Renders the editors behind the context bar's filter menus and turns what the user enters into
 * filter payloads. renderSimpleFilterMenu picks one editor by input shape. The editors report
 * through callbacks that pair the operator, read from a caller-owned MutableState at the moment of
 * the change, with either a string value or, for list shapes, tag, id and label lists. Popover
 * open flags and anchor bounds also live in caller-owned states. Numeric range and tolerance
 * fields share their parts through Ref.ObjectRef holders rebuilt from the incoming value on each
 * composition. Compact chrome, read from a composition local, changes sizes, hover effects and the
 * multi-select layout.
 */
package com.velnoro.p3.ui.shell.contextbar

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.p3.domain.filtering.RelativeDateUnit
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.ui.components.filters.DurationFilterOptions
import com.velnoro.p3.ui.components.filters.FilterCatalogSnapshot
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.components.filters.MusicalKeys
import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.DesignSystem
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.ContextMenuOptionList
import com.velnoro.p3.ui.designsystem.components.PopoverScrollableColumn
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleInputStyle
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TanglePopoverCheckboxItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverScrollableColumn
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.designsystem.tokens.TangleSpacing
import com.velnoro.p3.ui.support.onHoverChanged
import kotlin.jvm.internal.Ref
import com.velnoro.app.ui.shell.contextbar.CompactAroundFields
import com.velnoro.app.ui.shell.contextbar.R
import com.velnoro.app.ui.shell.contextbar.CompactFilterKeys
import com.velnoro.app.ui.shell.contextbar.sanitizeTimePart
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.formatMinuteRange
import com.velnoro.app.ui.shell.contextbar.CompactFilterField
import com.velnoro.app.ui.shell.contextbar.CompactReservedResultLine
import com.velnoro.app.ui.shell.contextbar.CompactValueRow
import com.velnoro.app.ui.shell.contextbar.CompactValueSectionLabel
import com.velnoro.app.ui.shell.contextbar.ContextPopoverAnchor
import com.velnoro.app.ui.shell.contextbar.ContextPopoverPositioner
import com.velnoro.app.ui.shell.contextbar.FilterSingleSelectOption
import com.velnoro.app.ui.shell.contextbar.TimeRangeFilterMenuBody
import com.velnoro.app.ui.shell.contextbar.allLabel
import com.velnoro.app.ui.shell.contextbar.containsNormalized
import com.velnoro.app.ui.shell.contextbar.findDuplicateValues
import com.velnoro.app.ui.shell.contextbar.matchesFilterValues
import com.velnoro.app.ui.shell.contextbar.selectedCountLabel
import com.velnoro.p3.ui.designsystem.components.TanglePopoverRadioItem
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.digitsOnlyTake3
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.hoursAndMinutesToMinutes
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.joinRange
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.placeholderText
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.rangeBoundLabel
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.sanitizeNumber
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.selectableShapes
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.splitRange
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.splitTolerance

// Options for a single-select column: only the key column has a fixed list, each key serving as both
// value and label; other columns offer none.
private val FilterColumn.singleSelectOptions: List<FilterSingleSelectOption>
    get() = when (id) {
        // Menu order follows MusicalKeys.keys. Because id and label are the same string, the value
        // handed on selection is exactly the text shown in the menu.
        FilterColumnId.Key ->
            MusicalKeys.keys.map { FilterSingleSelectOption(id = it, label = it) }
        else -> emptyList()
    }

/**
 * Narrows the column's fixed options by the search text, then hands the survivors and the current
 * value to R.SingleSelectOptions. onSelect is passed through unchanged, and renderSimpleFilterMenu
 * wraps it so the chosen value goes out with the current operator.
 */
@Composable
private fun SingleSelectFilterMenuBody(
    column: FilterColumn,
    text: String,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // Keyed on the column id and the text only, because the option list derives from the id alone.
    // Example: text " m " trims to "m" and keeps every key whose label contains "m" or "M". A
    // blank or all-space text keeps the whole list.
    val filtered = remember(column.id, text) {
        val query = text.trim()
        column.singleSelectOptions.filter {
            query.isBlank() || it.label.contains(query, ignoreCase = true)
        }
    }
    // The width is fixed at the popover minimum. An empty filtered list is still handed to
    // SingleSelectOptions rather than replaced here.
    ContextMenuOptionList(width = SizeTokens.PopoverSizes.minWidth) {
        with(R) { SingleSelectOptions(
            options = filtered,
            selectedValue = selected,
            onSelect = onSelect,
            column = column,
        ) }
    }
}

/**
 * A checkbox menu over DurationFilterOptions.options whatever the column is; the column only feeds
 * test tags. onChange receives the next selected values and, index for index, their display
 * labels.
 */
@Composable
private fun CheckboxListFilterMenuBody(
    column: FilterColumn,
    selected: List<String>,
    onChange: (List<String>, List<String>) -> Unit,
) {
    val options = DurationFilterOptions.options
    // A set, for membership checks by renderCheckboxOptions. The list itself keeps the stored
    // order, which later becomes the order of the emitted values.
    val selectedSet = selected.toSet()
    ContextMenuOptionList(width = SizeTokens.PopoverSizes.minWidth) {
        // Stored values without a matching option still render, as locked-on toggles.
        val optionValues = options.map { it.id }.toSet()
        // Example: if the options' ids are a and b and the stored selection is [a, x], then
        // unknown is [x]. Option a shows checked, b unchecked, and x is drawn separately below.
        val unknown = selected.filter { it !in optionValues }
        // Each toggle rebuilds the list from the selection passed in: it removes the tapped id if
        // present, otherwise appends it. Example: selected [a], tapping b gives [a, b]. Labels
        // come from findLabel, falling back to the raw value when no option matches.
        with(FilterMenu) { renderCheckboxOptions(
            column = column,
            values = selected,
            selected = selectedSet,
            options = options,
            onToggle = { value, _ ->
                val next = if (value in selected) selected - value.toString() else selected + value.toString()
                onChange(next, next.map { DurationFilterOptions.findLabel(it) ?: it })
            },
        ) }
        // Drawn after the known options, always checked and with a change handler that does
        // nothing, so these values stay visible here but this menu offers no way to untick them.
        unknown.forEach { token ->
            TanglePopoverCheckboxItem(
                label = token,
                checked = true,
                onCheckedChange = {},
            )
        }
    }
}

/**
 * Stacks the labelled fields for the given shape and operator in a full-width column. Every text
 * change is forwarded unchanged to onChange, which renderSimpleFilterMenu pairs with the current
 * operator.
 */
@Composable
private fun CompactLabelledFieldsEditor(
    column: FilterColumn,
    shape: FilterInputShape,
    operator: FilterOperator,
    text: String,
    fieldFocusRequester: FocusRequester,
    onChange: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.fieldGap),
        horizontalAlignment = Alignment.Start,
    ) {
        CompactLabelledFields(column, shape, operator, text, fieldFocusRequester, onChange)
        // Shapes other than plain text input reserve a line below the field.
        if (shape != FilterInputShape.TextInput) {
            // Only TextInput skips this line, so every other shape that reaches this editor gets
            // one extra row below its fields.
            CompactReservedResultLine()
        }
    }
}

// The filter menus of the context bar: the helpers that format, store and commit filter values, the
// tolerance options, the multi-select lists, the star picker, and the editors of each input shape.
object FilterMenu {
    // Size of each star cell in compact chrome
    private val minTouchTargetSize: Dp = 48.dp

    /**
     * A small caption above a single text field, used for one part of a time value. The unit
     * string fills the placeholder, and the label doubles as the accessible label.
     */
    @Composable
    internal fun TimePartInput(
        label: String,
        value: String,
        unit: String,
        onValueChange: (String) -> Unit,
        onDone: () -> Unit,
        modifier: Modifier = Modifier,
        focusRequester: FocusRequester? = null,
    ) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.space4),
            horizontalAlignment = Alignment.Start,
        ) {
            TangleText(
                text = label,
                style = AppTheme.typography.labelStyle,
                color = DesignColors.DarkTheme.DarkPrimary.tone6,
            )
            // Clearing the field calls onDone rather than emitting an empty value, so what a clear
            // does is left to the caller. sanitizeTimePart is handed in as the field's transform.
            TangleInputText(
                value = value,
                onValueChange = onValueChange,
                onClear = onDone,
                placeholder = unit,
                focusRequester = focusRequester,
                accessibleLabel = label,
                isError = false,
                transform = ::sanitizeTimePart,
            )
        }
    }

    /**
     * A row of five tappable stars that previews a rating on hover and reports the picked count
     * through onSelect. Tapping the star that matches the current count reports 0 instead, which
     * clears the rating.
     */
    @Composable
    internal fun StarPickerFilterMenuBody(
        selectedCount: Int,
        focusRequester: FocusRequester,
        onSelect: (Int) -> Unit,
    ) {
        // Zero means no star is hovered. It is set on enter and reset on exit only when it still
        // names the star being left. This way, entering the next star before leaving the previous
        // one does not wipe the new hover.
        var hoveredStar by remember { mutableStateOf(0) }
        val spacing = AppTheme.spacing
        // Compact chrome switches each cell to a square touch target and turns off the hover scale
        // animation.
        val isCompact = LocalShellChrome.current == ShellChrome.Compact
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = spacing.space6, vertical = spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing.space0)
        ) {
            // Ratings run from 1 to 5. Example: with selectedCount 3 and star 2 hovered, stars 1
            // and 2 are filled. With nothing hovered, stars 1 to 3 are filled.
            repeat(5) { index ->
                val rating = index + 1
                // While hovering, the preview follows the hovered star instead of the selection
                val isFilled = if (hoveredStar > 0) rating <= hoveredStar else rating <= selectedCount
                // Grows only the hovered star, and only outside compact chrome. The rating in the
                // label gives each star's animation its own name for inspection tools.
                val scale by animateFloatAsState(
                    targetValue = if (hoveredStar == rating && !isCompact) 1.25f else 1f,
                    animationSpec = tween(80, easing = MotionTokens.Easings.linearOutSlowInEasing),
                    label = "filterStarScale-$rating",
                )
                // Only the first star takes the focus requester and becomes focusable, so a caller
                // requesting focus lands on rating 1. Clicks are registered with no role, and
                // Role.Button is added through semantics afterwards. Example: with selectedCount
                // 3, tapping star 3 reports 0 and tapping star 4 reports 4.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier =
                        Modifier
                            .then(
                                if (isCompact) {
                                    Modifier.size(minTouchTargetSize)
                                } else {
                                    // Outside compact chrome the cell is only the icon width plus
                                    // a small gap, narrower than the compact touch target.
                                    Modifier.width(SizeTokens.IconSizes.size24 + spacing.space4)
                                },
                            )
                            .then(if (rating == 1) Modifier.focusRequester(focusRequester).focusable() else Modifier)
                            .pointerHoverIcon(PointerIcon.Hand)
                            .let { onHoverChanged(
                                it,
                                onEnter = { hoveredStar = rating },
                                onExit = { if (hoveredStar == rating) hoveredStar = 0 },
                            ) }
                            .tangleClickable(
                                role = null,
                                onClick = { onSelect(if (selectedCount == rating) 0 else rating) },
                            )
                            .semantics { role = Role.Button },
                ) {
                    // Filled state includes the hover preview, so hovering changes both the tint
                    // and the "selected" wording of the content description, not just the look.
                    TangleIcon(
                        imageVector = AppIcons.starFill,
                        contentDescription = if (isFilled) "$rating stars selected" else "$rating stars",
                        tint = if (isFilled) DesignColors.LightTheme.LightBackground.tone1 else DesignColors.LightTheme.LightPrimary.tone8,
                        modifier =
                            Modifier
                                .padding(horizontal = spacing.space2)
                                .size(SizeTokens.IconSizes.size24)
                                .scale(scale),
                    )
                }
            }
        }
    }

    /**
     * Lists tags, ids and saved filters matching the query, with selected entries first. Compact
     * chrome gets a sectioned list with source subtitles for duplicate labels. Otherwise a
     * fixed-width scrolling column is rendered by R.multiSelectOptions. Every toggle reports the
     * full next tag, id and label lists through onChange.
     */
    @Composable
    internal fun MultiSelectFilterMenuBody(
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
        // Read from ShellChromeLocals.chromeLocal here, while the star picker reads
        // LocalShellChrome; both compare against ShellChrome.Compact.
        val isCompact = ShellChromeLocals.chromeLocal.current == ShellChrome.Compact
        // isCompact is part of the key because it is also an argument of matchingOptions. A chrome
        // change therefore rebuilds the list.
        val options = remember(column.id, query, catalog, tags, ids, savedFilters, label, isCompact) {
            ContextBarFilters.matchingOptions(column, query, catalog, tags, ids, savedFilters, label, isCompact)
        }
        // Tags are compared by associationKey, not by object identity. A tag option counts as
        // selected when any selected tag shares its key.
        val selectedTagKeys = selectedTags.mapTo(LinkedHashSet()) { it.associationKey }
        val selectedIdsSet = selectedIds.toSet()

        // For a tagged option the elvis never runs, because the let always yields a Boolean. Only
        // untagged options fall back to the id check. The sort is stable and true sorts before
        // false, so options [A, B, C, D] with B and D selected become [B, D, A, C].
        val orderedOptions = remember(options, selectedTagKeys, selectedIdsSet) {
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
                // Built with an empty query, so a duplicate is found against the whole option list
                // rather than the filtered one. The key leaves out the query, so typing does not
                // rebuild this set.
                findDuplicateValues(
                    ContextBarFilters.matchingOptions(column, "", catalog, tags, ids, savedFilters, label, true)
                        .map { it.label }
                )
            }

            // The same test the ordering above uses. CompactMultiSelectList places its "all" label
            // by counting selected options, which lines up only while this predicate agrees with
            // that ordering.
            val optionIsSelected: (FilterMultiSelectOption) -> Boolean = { option ->
                option.tag?.let { it.associationKey in selectedTagKeys }
                    ?: (option.id in selectedIdsSet)
            }

            // The duplicate-label set is passed in the parameter named selectedIds. The real
            // selection travels in isSelected and in the tags, sourceIds and sourceNames lists.
            CompactMultiSelectList(
                column = column,
                options = orderedOptions,
                selectedIds = duplicateLabels,
                isSelected = optionIsSelected,
                tags = selectedTags,
                sourceIds = selectedIds,
                sourceNames = selectedLabels,
                onSelectionChanged = onChange,
            )
        } else {
            // Non-compact width is derived from design tokens: the 480 image size less a 64
            // spacing step.
            val menuWidth = SizeTokens.ImageSizes.size480 - spacing.space64
            PopoverScrollableColumn(
                width = menuWidth,
                content = {
                    R.multiSelectOptions(
                        orderedOptions, spacing, selectedTagKeys, selectedIdsSet, isCompact,
                        selectedTags, selectedIds, selectedLabels, onChange, column,
                    )
                },
            )
        }
    }

    /**
     * Builds the next tag, id and label lists for one tapped option and reports all three in a
     * single onChange call. A tagged option changes only the tag list. An untagged one changes the
     * id and label lists together, so those two lists are meant to stay parallel.
     */
    internal fun toggleSelection(
        option: FilterMultiSelectOption,
        currentlySelected: Boolean,
        selectedTags: List<Tag>,
        selectedIds: List<String>,
        selectedLabels: List<String>,
        onChange: (List<Tag>, List<String>, List<String>) -> Unit,
    ) {
        val tag = option.tag
        val nextTags = if (tag != null) {
            if (currentlySelected) {
                // Drops every selected tag whose associationKey matches, so any duplicates sharing
                // that key go as well.
                selectedTags.filterNot { it.associationKey == tag.associationKey }
            } else {
                // Appended at the end with no duplicate check; the caller's currentlySelected flag
                // decides between adding and removing.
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

        // Example: ids [a, b] with labels [A, B], deselecting b keeps only index 0 and gives
        // labels [A]. Labels past the end of the id list have no id to match and are always kept.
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

        // All three lists are emitted even when only one changed, so the receiver can replace its
        // state wholesale.
        onChange(nextTags, nextIds, nextLabels)
    }

    /**
     * Draws the compact option rows with section labels, showing an empty-state text when nothing
     * matches. Options must arrive with selected entries first for the labels to fall in the right
     * places.
     */
    @Composable
    private fun CompactMultiSelectList(
        column: FilterColumn,
        options: List<FilterMultiSelectOption>,
        selectedIds: Set<String>,
        isSelected: (FilterMultiSelectOption) -> Boolean,
        tags: List<Tag>,
        sourceIds: List<String>,
        sourceNames: List<String>,
        onSelectionChanged: (
            tags: List<Tag>,
            sourceIds: List<String>,
            sourceNames: List<String>,
        ) -> Unit,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            if (options.isEmpty()) {
                TangleText(
                    text = "No results",
                    modifier = Modifier.padding(
                        horizontal = 0.dp,
                        vertical = TangleDesignSystem.spacing.medium,
                    ),
                    style = TangleDesignSystem.typography.bodySmall,
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                )
                // Column is inline, so this returns from CompactMultiSelectList itself. Nothing
                // after the "No results" text is drawn.
                return
            }

            // Counted once up front because the "all" label is placed by index while iterating.
            val selectedOptionCount = options.count { option -> isSelected(option) }
            options.forEachIndexed { optionIndex, option ->
                // A count label goes before the first option, an "all" label after the selected ones.
                if (optionIndex == 0 && selectedOptionCount > 0) {
                    CompactValueSectionLabel(selectedCountLabel(selectedOptionCount))
                }
                // Example: five options with two selected get the count label before index 0 and
                // the "all" label before index 2. With none selected, the "all" label leads at
                // index 0. With every option selected, the index never reaches the count, so no
                // "all" label appears.
                if (optionIndex == selectedOptionCount) {
                    CompactValueSectionLabel(allLabel(column.label))
                }
                val selected = isSelected(option)
                // Disabled options get a null onClick and show their disabledReason as subtitle.
                // That reason takes priority over any source name.
                CompactValueRow(
                    title = option.label,
                    selected = selected,
                    enabled = !option.isDisabled,
                    onClick = option.takeUnless { it.isDisabled }?.let {
                        {
                            // Uses the selection flag computed for this row during composition, so
                            // the toggle direction matches what the row displays.
                            toggleSelection(
                                option = option,
                                currentlySelected = selected,
                                selectedTags = tags,
                                selectedIds = sourceIds,
                                selectedLabels = sourceNames,
                                onChange = onSelectionChanged,
                            )
                        }
                    },
                    subtitle = option.disabledReason
                        ?: option.sourceName?.takeIf {
                            // The source name shows only when containsNormalized finds the
                            // option's label in the set passed as selectedIds. That set holds the
                            // duplicate labels from MultiSelectFilterMenuBody, so rows sharing a
                            // label can be told apart.
                            containsNormalized(option.label, selectedIds)
                        },
                    icon = option.icon,
                    color = option.dotColor,
                    testTag = "ui-shell:filter-option:${column.id.name}:${option.id}",
                )
            }
        }
    }

    /**
     * Lists the tolerance presets as percentages, marking the current one both selected and
     * disabled so it cannot be picked again. Picking another one goes through
     * commitAndCloseFilter, which applies the preset and closes the popover.
     */
    @Composable
    private fun renderToleranceOptions(
        toleranceOptions: List<String>,
        selectedList: Ref.ObjectRef<String>,
        column: FilterColumn,
        draft: Ref.ObjectRef<String>,
        useIntegerValues: Boolean,
        onEmitPayload: (FilterOperator, String) -> Unit,
        popoverOpen: MutableState<Boolean>,
        operator: MutableState<FilterOperator>,
        scope: ColumnScope,
    ) {
        // One menu item per tolerance preset; the selected one is checked and disabled.
        toleranceOptions.forEach { tolerance ->
            TanglePopoverMenuItem(
            label = "$tolerance%",
            onClick = {
            commitAndCloseFilter(
                draft = draft,
                tolerance = tolerance,
                useIntegerValues = useIntegerValues,
                selectedList = selectedList,
                onEmitPayload = onEmitPayload,
                popoverOpen = popoverOpen,
                operator = operator
            )
        },
            selected = tolerance == selectedList.element,
            enabled = tolerance != selectedList.element,
            testTag = "ui-shell:filter-tolerance:${column.id.name}:$tolerance"
            )
        }
    }

    @Composable
    private fun renderToleranceMenuBody(
        toleranceOptions: List<String>,
        selectedList: Ref.ObjectRef<String>,
        column: FilterColumn,
        draft: Ref.ObjectRef<String>,
        useIntegerValues: Boolean,
        onEmitPayload: (FilterOperator, String) -> Unit,
        popoverOpen: MutableState<Boolean>,
        operator: MutableState<FilterOperator>,
        scope: ColumnScope,
    ) {
        // Wraps the tolerance options in the shared scroll shell.
        TanglePopoverScrollableColumn(maxHeight = SizeTokens.PopoverSizes.maxHeight) {
            // The chain is surface, then scrollable column, then one item per preset. The column's
            // receiver is handed down as the scope argument.
            renderToleranceOptions(toleranceOptions, selectedList, column, draft, useIntegerValues, onEmitPayload, popoverOpen, operator, this)
        }
    }

    /**
     * The entry point for the tolerance popover, called inside the Popup that
     * renderSimpleFilterMenu opens from the ± button. The surface width is bounded by the 200 and
     * 340 image size tokens.
     */
    @Composable
    internal fun renderToleranceMenu(
        column: FilterColumn,
        toleranceOptions: List<String>,
        selectedList: Ref.ObjectRef<String>,
        draft: Ref.ObjectRef<String>,
        useIntegerValues: Boolean,
        onEmitPayload: (FilterOperator, String) -> Unit,
        popoverOpen: MutableState<Boolean>,
        operator: MutableState<FilterOperator>,
    ) {
        // Popover surface holding the tolerance preset list.
        TanglePopoverSurface(
            minWidth = SizeTokens.ImageSizes.size200,
            maxWidth = SizeTokens.ImageSizes.size340,
            scrollable = false,
            testTag = "ui-shell:filter-tolerance-menu:${column.id.name}",
        ) {
            renderToleranceMenuBody(toleranceOptions, selectedList, column, draft, useIntegerValues, onEmitPayload, popoverOpen, operator, this)
        }
    }

    /**
     * Keeps the amount field to digits and reports "amount:unit" once it holds a positive number.
     * An emptied field reports an empty value. Both states are written before anything is emitted,
     * so the caller sees them already updated.
     */
    internal fun onRelativeAmountEntered(
        onEmitPayload: (String) -> Unit,
        relativeUnit: MutableState<RelativeDateUnit>,
        relativeAmount: MutableState<String>,
        amount: String,
        unit: RelativeDateUnit = relativeUnit.value,
    ) {
        // Example: "1a2b34" becomes "123". Non-digits are dropped before the three-character cut.
        val digits = amount.filter { it.isDigit() }.take(3)
        relativeAmount.value = digits
        // The unit defaults to the state's own value, so a call passing only an amount keeps the
        // current unit.
        relativeUnit.value = unit
        if (relativeAmount.value.isBlank()) {
            onEmitPayload("")
        } else {
            // "0" or "000" parse to zero and emit nothing, leaving the previous payload in place.
            // "007" parses to 7 and emits "007:" plus the unit name, keeping the typed digits
            // rather than the parsed number.
            val parsedAmount = relativeAmount.value.toIntOrNull()
            if (parsedAmount != null && parsedAmount > 0) {
                onEmitPayload("${relativeAmount.value}:${relativeUnit.value.name}")
            }
        }
    }

    // Value matching over the given fields, or a case-insensitive substring search.
    private fun matchesQuery(
        matchValues: Boolean,
        query: String,
        primary: String,
        secondary: String? = null,
        tertiary: String? = null,
    ): Boolean =
        if (matchValues) {
            // The non-null fields are passed to matchesFilterValues in the order primary,
            // tertiary, secondary.
            matchesFilterValues(query, listOfNotNull(primary, tertiary, secondary))
        } else {
            // Here a blank query matches everything, and tertiary is not consulted in this branch.
            query.isBlank() || primary.contains(query, ignoreCase = true) ||
                secondary?.contains(query, ignoreCase = true) == true
        }

    // Whether the saved filter refers to targetId, directly or through other saved filters.
    private fun referencesSavedFilter(
        visited: MutableSet<String>,
        targetId: String,
        savedFilters: List<SavedFilter>,
        savedFilter: SavedFilter,
    ): Boolean {
        // A single visited set spans the whole walk. Revisiting a filter, through a cycle or a
        // second path, returns false without looking at it again, so the recursion ends on cyclic
        // references.
        if (!visited.add(savedFilter.id)) {
            return false
        }
        // A saved filter with no payload references nothing.
        val payload = savedFilter.payload ?: return false
        // Gathers row ids from plain rows, advanced rows and the rows inside every advanced group.
        // Only the rows that isSavedFilterRow accepts contribute ids.
        val referencedIds = (payload.rows + payload.advancedRows + payload.advancedGroups.flatMap { it.rows })
            .asSequence()
            .filter { ContextBarFilterMenu.isSavedFilterRow(it) }
            .flatMap { ContextBarFilterMenu.selectedIdSequence(it) }
            .toSet()
        if (referencedIds.contains(targetId)) {
            return true
        }
        // Depth-first over referenced filters; ids missing from savedFilters count as no match.
        // Example: A refers to B and B refers to C, so asking whether A reaches C checks A's ids
        // {B}, then B's ids {C}, and returns true.
        return referencedIds.any { id ->
            val referenced = savedFilters.firstOrNull { it.id == id }
            if (referenced != null) referencesSavedFilter(visited, targetId, savedFilters, referenced) else false
        }
    }

    private fun noOp() {
    }

    /**
     * Hands the draft text and the chosen preset to parseAndApplyValue, then closes the popover.
     * The value is applied before the close.
     */
    private fun commitAndCloseFilter(
        draft: Ref.ObjectRef<String>,
        tolerance: String,
        useIntegerValues: Boolean,
        selectedList: Ref.ObjectRef<String>,
        onEmitPayload: (FilterOperator, String) -> Unit,
        popoverOpen: MutableState<Boolean>,
        operator: MutableState<FilterOperator>,
    ) {
        parseAndApplyValue(draft, useIntegerValues, selectedList, onEmitPayload, operator, draft.element, tolerance)
        popoverOpen.value = false
    }

    /**
     * The operator is read from the state when this runs, not when the lambda was built. An
     * operator switched after composition therefore still goes out with the value.
     */
    private fun emitValue(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    private fun emitFormattedValue(onEmitPayload: (FilterOperator, String) -> Unit, numeric: Boolean, useIntegerValues: Boolean, operator: MutableState<FilterOperator>, text: String) {
        // Only numeric fields are passed through sanitizeNumber. Text values are sent as typed.
        val formatted = if (numeric) sanitizeNumber(text, useIntegerValues) else text
        onEmitPayload(operator.value, formatted)
    }

    /**
     * Sends an empty value with the current operator, the same payload emitEmptyRange sends.
     */
    private fun emitEmptyValue(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>) {
        onEmitPayload(operator.value, "")
    }

    private fun enableInputFocus(inputFocused: MutableState<Boolean>) {
        inputFocused.value = true
    }

    /**
     * Records where the ± button sits in the window so the tolerance popup can be positioned
     * against it.
     */
    private fun storeAnchorBounds(popoverBounds: MutableState<ContextPopoverAnchor?>, coordinates: LayoutCoordinates) {
        // Window coordinates are floats and are truncated by toInt, so 12.7 becomes 12.
        val position = coordinates.positionInWindow()
        popoverBounds.value =
            ContextPopoverAnchor(
                position = androidx.compose.ui.unit.IntOffset(
                    x = position.x.toInt(),
                    y = position.y.toInt(),
                ),
                size = coordinates.size,
            )
    }

    private fun disableInputFocus(inputFocused: MutableState<Boolean>) {
        inputFocused.value = false
    }

    /**
     * formatFilterValue, formatUpperBound, formatRangeValue and formatOperatorValue all return
     * sanitizeNumber of the text with the same flag, so exchanging one for another keeps behavior.
     */
    private fun formatFilterValue(useIntegerValues: Boolean, text: String): String =
        sanitizeNumber(text, useIntegerValues)

    /**
     * The sanitized text is written into the shared holder before joining. The joined range
     * carries the new lower bound, and the upper field's handler reads it on its next change
     * within this composition.
     */
    private fun emitLowerBoundValue(editingLow: Ref.ObjectRef<String>, useIntegerValues: Boolean, onEmitPayload: (FilterOperator, String) -> Unit, editingHigh: Ref.ObjectRef<String>, operator: MutableState<FilterOperator>, text: String) {
        editingLow.element = sanitizeNumber(text, useIntegerValues)
        onEmitPayload(operator.value, joinRange(editingLow.element, editingHigh.element))
    }

    /**
     * Clears only the lower holder; the upper bound already stored is still joined and sent.
     */
    private fun emitClearedLowerBound(editingLow: Ref.ObjectRef<String>, onEmitPayload: (FilterOperator, String) -> Unit, editingHigh: Ref.ObjectRef<String>, operator: MutableState<FilterOperator>) {
        editingLow.element = ""
        onEmitPayload(operator.value, joinRange(editingLow.element, editingHigh.element))
    }

    private fun formatUpperBound(useIntegerValues: Boolean, text: String): String =
        sanitizeNumber(text, useIntegerValues)

    /**
     * Mirror of the lower-bound handler: it stores the sanitized upper bound first, then joins it
     * with the current lower bound.
     */
    private fun emitUpperBoundValue(editingHigh: Ref.ObjectRef<String>, useIntegerValues: Boolean, onEmitPayload: (FilterOperator, String) -> Unit, editingLow: Ref.ObjectRef<String>, operator: MutableState<FilterOperator>, text: String) {
        editingHigh.element = sanitizeNumber(text, useIntegerValues)
        onEmitPayload(operator.value, joinRange(editingLow.element, editingHigh.element))
    }

    /**
     * Clears only the upper holder; the lower bound already stored is still joined and sent.
     */
    private fun emitClearedUpperBound(editingHigh: Ref.ObjectRef<String>, onEmitPayload: (FilterOperator, String) -> Unit, editingLow: Ref.ObjectRef<String>, operator: MutableState<FilterOperator>) {
        editingHigh.element = ""
        onEmitPayload(operator.value, joinRange(editingLow.element, editingHigh.element))
    }

    private fun formatRangeValue(useIntegerValues: Boolean, text: String): String =
        sanitizeNumber(text, useIntegerValues)

    /**
     * The center holder is passed as the draft, and the tolerance is passed both as its holder and
     * as its current text. parseAndApplyValue combines the new center with the preset already
     * chosen.
     */
    private fun emitBothBoundsValue(selectedTolerance: Ref.ObjectRef<String>, draft: Ref.ObjectRef<String>, useIntegerValues: Boolean, onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        parseAndApplyValue(
            draft,
            useIntegerValues,
            selectedTolerance,
            onEmitPayload,
            operator,
            value,
            selectedTolerance.element,
        )
    }

    private fun emitEmptyRange(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>) {
        onEmitPayload(operator.value, "")
    }

    private fun emitRangeString(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    private fun formatOperatorValue(useIntegerValues: Boolean, value: String): String =
        sanitizeNumber(value, useIntegerValues)

    /**
     * emitTextValue and the secondary through senary variants below share one body: each forwards
     * the value with the operator read at call time.
     */
    private fun emitTextValue(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    private fun emitSecondaryText(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    private fun emitTertiaryText(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    private fun emitQuaternaryText(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun setBounds(state: MutableState<ContextPopoverAnchor?>, value: ContextPopoverAnchor) {
        state.value = value
    }

    private fun emitQuinaryText(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    /**
     * Sends an empty tag list. The first list goes out as the id list and the second as the label
     * list.
     */
    private fun emitEmptyListsChange(onEmitCatalogPayload: (FilterOperator, List<Tag>, List<String>, List<String>) -> Unit, operator: MutableState<FilterOperator>, first: List<String>, second: List<String>) {
        onEmitCatalogPayload(operator.value, emptyList(), first, second)
    }

    private fun emitSenaryText(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    /**
     * Forwards tags, ids and labels unchanged with the current operator.
     */
    private fun emitThreeListsChange(onEmitCatalogPayload: (FilterOperator, List<Tag>, List<String>, List<String>) -> Unit, operator: MutableState<FilterOperator>, first: List<Tag>, second: List<String>, third: List<String>) {
        onEmitCatalogPayload(operator.value, first, second, third)
    }

    /**
     * Zero stars becomes an empty value so the rating filter is cleared; any other count is sent
     * as its decimal text. Example: 3 becomes "3".
     */
    private fun emitIndexLabel(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, index: Int) {
        onEmitPayload(operator.value, if (index == 0) "" else "$index")
    }

    /**
     * One shared instance asks for a decimal keyboard on every numeric field in this object.
     */
    private val decimalKeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)

    // Shapes edited through the labelled fields when operators are shown.
    private val operatorInputShapes: Set<FilterInputShape> = selectableShapes

    /**
     * Chooses the editor for the column's input shape and wires each one to emit through
     * onValueChange or onListChange with the operator in operatorState. Open flags and anchors for
     * the tolerance and relative-time popups are owned by the caller. Shapes with no branch render
     * nothing.
     */
    @Composable
    internal fun renderSimpleFilterMenu(showOperators: Boolean, shape: FilterInputShape, column: FilterColumn, value: String, focusRequester: FocusRequester, onValueChange: (FilterOperator, String) -> Unit, operatorState: MutableState<FilterOperator>, spacing: TangleSpacing, toleranceText: String, density: Density, tolerancePopoverOpen: MutableState<Boolean>, relativeTimeMenuOpen: MutableState<Boolean>, selected: List<String>, onListChange: (FilterOperator, List<Tag>, List<String>, List<String>) -> Unit, catalog: FilterCatalogSnapshot?, present: List<Tag>, presentBounds: List<String>, filters: List<SavedFilter>, filterSearch: String, rangeBounds: List<Tag>, additionalValues: List<String>, toleranceAnchor: MutableState<ContextPopoverAnchor?>, relativeTimeAnchor: MutableState<ContextPopoverAnchor?>, selectSearch: MutableState<String>) {
        // Branch order matters: when operators are shown, any shape in selectableShapes takes this
        // labelled-fields path, and the shape branches below never see it.
        if (showOperators && shape in operatorInputShapes) {
            CompactLabelledFieldsEditor(
                column = column,
                shape = shape,
                operator = operatorState.value,
                text = value,
                fieldFocusRequester = focusRequester,
                onChange = { text -> emitValue(onValueChange, operatorState, text) }
            )
        } else if (shape == FilterInputShape.TextInput || shape == FilterInputShape.NumericInput) {
            val numeric = shape == FilterInputShape.NumericInput
            // True for every column except Bpm, and passed as the second argument of
            // sanitizeNumber wherever this block formats a number.
            val percent = column.id != FilterColumnId.Bpm
            // The incoming value is sanitized for display as well, so a stored numeric value shows
            // in its cleaned form even before the user types.
            TangleInputText(
                value = if (numeric) sanitizeNumber(value, percent) else value,
                onValueChange = { text -> emitFormattedValue(onValueChange, numeric, percent, operatorState, text) },
                onClear = { emitEmptyValue(onValueChange, operatorState) },
                placeholder = if (numeric) placeholderText(column) else column.placeholder ?: column.label,
                leadingText = TangleLeadingText.DefaultMedium,
                modifier = Modifier.padding(TangleDesignSystem.spacing.space8),
                focusRequester = focusRequester,
                accessibleLabel = column.label,
                isError = false,
                transform = if (numeric) { input -> formatFilterValue(percent, input) } else null,
                keyboardOptions = if (numeric) decimalKeyboardOptions else KeyboardOptions.Default
            )
        } else if (shape == FilterInputShape.NumericRange) {
            val percent = column.id != FilterColumnId.Bpm
            // The holders are rebuilt from the value on each composition. Between recompositions
            // they let the two fields' handlers see each other's latest edit.
            val (minimumText, maximumText) = splitRange(value)
            // Shared with the change handlers below.
            val minimum = Ref.ObjectRef<String>()
            minimum.element = sanitizeNumber(minimumText, percent)
            val maximum = Ref.ObjectRef<String>()
            maximum.element = sanitizeNumber(maximumText, percent)
            Row(
                modifier = Modifier.fillMaxWidth().padding(spacing.space8),
                horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The minimum field takes the focus requester, so opening the menu focuses the
                // lower bound.
                TangleInputText(
                    value = minimum.element,
                    onValueChange = { text -> emitLowerBoundValue(minimum, percent, onValueChange, maximum, operatorState, text) },
                    onClear = { emitClearedLowerBound(minimum, onValueChange, maximum, operatorState) },
                    placeholder = rangeBoundLabel(column, lower = true),
                    leadingText = TangleLeadingText.DefaultMedium,
                    modifier = Modifier.weight(1f),
                    focusRequester = focusRequester,
                    accessibleLabel = "${column.label} minimum",
                    isError = false,
                    transform = { text -> formatUpperBound(percent, text) },
                    keyboardOptions = decimalKeyboardOptions
                )
                TangleText(
                    text = "and",
                    style = TangleDesignSystem.typography.bodyMedium,
                    color = DesignColors.DarkTheme.DarkPrimary.tone6
                )
                // No focus requester here, so only the minimum field can be focused from outside.
                TangleInputText(
                    value = maximum.element,
                    onValueChange = { text -> emitUpperBoundValue(maximum, percent, onValueChange, minimum, operatorState, text) },
                    onClear = { emitClearedUpperBound(maximum, onValueChange, minimum, operatorState) },
                    placeholder = rangeBoundLabel(column, lower = false),
                    leadingText = TangleLeadingText.DefaultMedium,
                    modifier = Modifier.weight(1f),
                    accessibleLabel = "${column.label} maximum",
                    isError = false,
                    transform = { text -> formatRangeValue(percent, text) },
                    keyboardOptions = decimalKeyboardOptions
                )
            }
        } else if (shape == FilterInputShape.NumericTolerance && showOperators) {
            // Reached when operators are shown and the tolerance shape did not go down the
            // labelled-fields branch above. The value and tolerance text are handed to
            // CompactAroundFields, and every change is forwarded with the current operator.
            val percent = column.id != FilterColumnId.Bpm
            CompactAroundFields(
                column.label,
                toleranceText,
                value,
                percent,
                null,
                focusRequester
            ) { text -> emitRangeString(onValueChange, operatorState, text) }
        } else if (shape == FilterInputShape.NumericTolerance) {
            val percent = column.id != FilterColumnId.Bpm
            // Splits the stored value into a center part and a tolerance part, each of which feeds
            // its own holder below.
            val (centerPart, tolerancePart) = splitTolerance(value)
            // Shared with the change handlers and the popup below.
            val center = Ref.ObjectRef<String>()
            center.element = sanitizeNumber(centerPart, percent)
            val tolerance = Ref.ObjectRef<String>()
            // Keeps at most two digits and falls back to "6" when none are left. Example: "10%"
            // becomes "10", "123" becomes "12", and "" becomes "6".
            tolerance.element = tolerancePart.filter(Char::isDigit).take(2).ifBlank { "6" }
            // The fixed presets shown in the tolerance popup, as percentages without the sign.
            val options = listOf("6", "10", "16")
            Row(
                modifier = Modifier.fillMaxWidth().padding(spacing.space8),
                horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TangleInputText(
                    value = center.element,
                    onValueChange = { text -> emitBothBoundsValue(tolerance, center, percent, onValueChange, operatorState, text) },
                    onClear = { emitEmptyRange(onValueChange, operatorState) },
                    placeholder = placeholderText(column),
                    leadingText = TangleLeadingText.DefaultMedium,
                    modifier = Modifier.weight(1f),
                    focusRequester = focusRequester,
                    accessibleLabel = column.label,
                    isError = false,
                    transform = { text -> formatOperatorValue(percent, text) },
                    keyboardOptions = decimalKeyboardOptions
                )
                TangleText(
                    text = "±",
                    style = TangleDesignSystem.typography.bodyMedium,
                    color = DesignColors.DarkTheme.DarkPrimary.tone6
                )
                // Shows the current preset with a percent sign. On each placement the button
                // records its window bounds as the anchor the popup opens against.
                TangleButton(
                    text = tolerance.element + "%",
                    onClick = { setFlag(tolerancePopoverOpen, true) },
                    modifier = Modifier.onGloballyPositioned { coordinates -> storeAnchorBounds(toleranceAnchor, coordinates) },
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    icon = AppIcons.caretDown
                )
            }
            // The popup waits for both the open flag and a recorded anchor, so a click that lands
            // before the first layout pass opens nothing.
            if (tolerancePopoverOpen.value && toleranceAnchor.value != null) {
                val anchor = toleranceAnchor.value
                // Rebuilt only when the anchor or density changes. The !! relies on the non-null
                // check in the condition above.
                val positioner = remember(anchor, density) { ContextPopoverPositioner(toleranceAnchor.value!!, 0) }
                // Outside clicks and back both dismiss by clearing the open flag. Picking a preset
                // clears the same flag through commitAndCloseFilter.
                Popup(popupPositionProvider = positioner, onDismissRequest = { setFlag(tolerancePopoverOpen, false) }, properties = PopupProperties(focusable = true, dismissOnClickOutside = true)) {
                    renderToleranceMenu(column, options, tolerance, center, percent, onValueChange, tolerancePopoverOpen, operatorState)
                }
            }
        } else if (shape == FilterInputShape.TimeInput) {
            // The time, date and relative-date editors below are fed the raw value and operator.
            // Each change they report goes out through an emitter with the same body.
            TimeInputFilterMenuBody(
                property = value,
                selectedOperator = operatorState.value,
                focusRequester = focusRequester,
                onValueSelected = { text -> emitTextValue(onValueChange, operatorState, text) }
            )
        } else if (shape == FilterInputShape.TimeRange) {
            TimeRangeFilterMenuBody(
                range = value,
                operator = operatorState.value,
                requester = focusRequester,
                onChange = { text -> emitSecondaryText(onValueChange, operatorState, text) }
            )
        } else if (shape == FilterInputShape.DateInput) {
            DateInputFilterMenuBody(
                column = column,
                operator = operatorState.value,
                value = value,
                requester = focusRequester,
                commit = { text -> emitTertiaryText(onValueChange, operatorState, text) }
            )
        } else if (shape == FilterInputShape.DateRange) {
            DateRangeFilterMenuBody(
                column = column,
                operator = operatorState.value,
                value = value,
                requester = focusRequester,
                onChange = { text -> emitQuaternaryText(onValueChange, operatorState, text) }
            )
        } else if (shape == FilterInputShape.RelativeDate) {
            // The relative-time open flag and anchor are read here and written back only through
            // setFlag and setBounds, which keeps the state in the caller's hands.
            RelativeDateFilterMenuBody(
                value = value,
                operator = operatorState.value,
                focusRequester = focusRequester,
                isOpen = relativeTimeMenuOpen.value,
                anchor = relativeTimeAnchor.value,
                onOpenChange = { open -> setFlag(relativeTimeMenuOpen, open) },
                onAnchorChange = { anchor -> setBounds(relativeTimeAnchor, anchor) },
                onValueChange = { text -> emitQuinaryText(onValueChange, operatorState, text) }
            )
        } else if (shape == FilterInputShape.CheckboxList) {
            // CheckboxListFilterMenuBody's values and labels become the id and label lists, with
            // an empty tag list.
            CheckboxListFilterMenuBody(
                column = column,
                selected = selected
            ) { include, exclude -> emitEmptyListsChange(onListChange, operatorState, include, exclude) }
        } else if (shape == FilterInputShape.SingleSelect) {
            SingleSelectFilterMenuBody(
                column = column,
                text = selectSearch.value,
                selected = value,
                onSelect = { selectedValue -> emitSenaryText(onValueChange, operatorState, selectedValue) }
            )
        } else if (shape == FilterInputShape.MultiSelect) {
            // A missing catalog becomes an empty snapshot. Note the mapping: present feeds tags,
            // presentBounds feeds ids, filterSearch feeds label, rangeBounds feeds selectedTags,
            // selected feeds selectedIds, and additionalValues feeds selectedLabels.
            MultiSelectFilterMenuBody(
                column = column,
                query = selectSearch.value,
                catalog = catalog ?: FilterCatalogSnapshot(),
                tags = present,
                ids = presentBounds,
                savedFilters = filters,
                label = filterSearch,
                selectedTags = rangeBounds,
                selectedIds = selected,
                selectedLabels = additionalValues,
                onChange = { include, exclude, bounds -> emitThreeListsChange(onListChange, operatorState, include, exclude, bounds) }
            )
        } else if (shape == FilterInputShape.StarPicker) {
            // Example: "4" gives 4, "9" is clamped to 5, and "" or "abc" give 0, so the picker
            // always receives a count from 0 to 5.
            StarPickerFilterMenuBody(
                selectedCount = value.toIntOrNull()?.coerceIn(0, 5) ?: 0,
                focusRequester = focusRequester,
                onSelect = { stars -> emitIndexLabel(onValueChange, operatorState, stars) }
            )
        }
    }

    /**
     * Draws one checkbox per option, checked when its id is in the selected set, and reports taps
     * through toggleSelection. The values list is handed through without being read here.
     */
    @Composable
    internal fun ColumnScope.renderCheckboxOptions(
        column: FilterColumn,
        values: List<Any?>,
        selected: Set<Any?>,
        options: List<DurationFilterOptions.Option>,
        onToggle: (Any?, DurationFilterOptions.Option) -> Unit,
    ) {
        options.forEach { opt ->
            val isSelected = selected.contains(opt.id)
            TanglePopoverCheckboxItem(
                label = opt.label,
                checked = isSelected,
                onCheckedChange = { toggleSelection(isSelected, values, opt, options, onToggle) },
                testTag = "ui-shell:filter-option:${column.id.name}:${opt.id}",
            )
        }
    }

    /** Reports the option tapped, by its id; the caller adds or removes it. */
    private fun toggleSelection(
        selected: Boolean,
        values: List<Any?>,
        option: DurationFilterOptions.Option,
        options: List<DurationFilterOptions.Option>,
        onToggle: (Any?, DurationFilterOptions.Option) -> Unit,
    ) = onToggle(option.id, option)

    /** Reports the duration range the four fields make, in seconds (empty until both ends have a value). */
    private fun emitDurationRange(
        onChange: (String) -> Unit,
        fromMinutes: MutableState<String>,
        fromSeconds: MutableState<String>,
        toMinutes: MutableState<String>,
        toSeconds: MutableState<String>,
    ) = onChange(formatMinuteRange(fromMinutes.value, fromSeconds.value, toMinutes.value, toSeconds.value))

    /** Stores the two ends of a range and reports them joined. */
    private fun updateRange(onChange: (String) -> Unit, start: MutableState<String>, end: MutableState<String>, startText: String, endText: String) {
        // Both states are written before onChange, so what the caller receives matches the stored
        // ends.
        start.value = startText
        end.value = endText
        onChange(joinRange(startText, endText))
    }

    /**
     * Sanitizes and reports the text without storing it, leaving the field's state to the caller.
     */
    internal fun onNumberTextChange(onChange: (String) -> Unit, allowDecimal: Boolean, text: String) {
        onChange(sanitizeNumber(text, allowDecimal))
    }

    /**
     * The compact "From" field of a number range. It stores its sanitized text and reports it
     * joined with the current "To" text. It is the one of the pair that takes a focus requester.
     */
    @Composable
    internal fun renderCompactNumberFrom(
        column: FilterColumn,
        minText: MutableState<String>,
        allowDecimal: Boolean,
        onChange: (String) -> Unit,
        maxText: MutableState<String>,
        keyboardOptions: KeyboardOptions,
        focusRequester: FocusRequester,
        modifier: Modifier,
    ) {
        CompactFilterField(
            label = "From",
            text = minText.value,
            onValueChange = { text ->
                minText.value = sanitizeNumber(text, allowDecimal)
                onChange(joinRange(minText.value, maxText.value))
            },
            placeholder = rangeBoundLabel(column, true),
            modifier = modifier,
            statusText = "${column.label} minimum",
            keyboardOptions = keyboardOptions,
            focusRequester = focusRequester,
            testTag = "compact-filter-number-from",
        )
    }

    /**
     * The compact "To" field, the mirror of renderCompactNumberFrom. It joins the current "From"
     * text with its own sanitized text, and takes no focus requester.
     */
    @Composable
    internal fun renderCompactNumberTo(
        column: FilterColumn,
        maxText: MutableState<String>,
        allowDecimal: Boolean,
        onChange: (String) -> Unit,
        minText: MutableState<String>,
        keyboardOptions: KeyboardOptions,
        modifier: Modifier,
    ) {
        CompactFilterField(
            label = "To",
            text = maxText.value,
            onValueChange = { text ->
                maxText.value = sanitizeNumber(text, allowDecimal)
                onChange(joinRange(minText.value, maxText.value))
            },
            placeholder = rangeBoundLabel(column, false),
            modifier = modifier,
            statusText = "${column.label} maximum",
            keyboardOptions = keyboardOptions,
            testTag = "compact-filter-number-to",
        )
    }

    /**
     * Compact minutes field of a single duration. It stores its filtered text and reports
     * hoursAndMinutesToMinutes of it with the current seconds. The placeholders pair with the
     * seconds field to show an example duration.
     */
    @Composable
    internal fun renderCompactMinutes(
        minutes: MutableState<String>,
        onChange: (String) -> Unit,
        seconds: MutableState<String>,
        keyboardOptions: KeyboardOptions,
        focusRequester: FocusRequester,
        modifier: Modifier,
    ) {
        CompactFilterField(
            label = "Min",
            text = minutes.value,
            onValueChange = { text ->
                minutes.value = digitsOnlyTake3(text)
                onChange(hoursAndMinutesToMinutes(minutes.value, seconds.value))
            },
            placeholder = "2",
            modifier = modifier,
            statusText = "Minutes",
            keyboardOptions = keyboardOptions,
            focusRequester = focusRequester,
            testTag = "compact-filter-duration-minutes",
        )
    }

    /**
     * Compact seconds field, paired with renderCompactMinutes. It writes its own state and reports
     * with the current minutes.
     */
    @Composable
    internal fun renderCompactSeconds(
        seconds: MutableState<String>,
        onChange: (String) -> Unit,
        minutes: MutableState<String>,
        keyboardOptions: KeyboardOptions,
        modifier: Modifier,
    ) {
        CompactFilterField(
            label = "Sec",
            text = seconds.value,
            onValueChange = { text ->
                seconds.value = digitsOnlyTake3(text)
                onChange(hoursAndMinutesToMinutes(minutes.value, seconds.value))
            },
            placeholder = "30",
            modifier = modifier,
            statusText = "Seconds",
            keyboardOptions = keyboardOptions,
            testTag = "compact-filter-duration-seconds",
        )
    }

    /**
     * One minutes field of a duration range. isFrom picks which state it reads and writes, its
     * placeholder, its test tag, and whether it takes the focus requester. Every edit reports the
     * whole four-part range.
     */
    @Composable
    internal fun renderMinutesInput(
        boundLabel: String,
        isFrom: Boolean,
        focusRequester: FocusRequester,
        fromMinutes: MutableState<String>,
        toMinutes: MutableState<String>,
        onChange: (String) -> Unit,
        fromSeconds: MutableState<String>,
        toSeconds: MutableState<String>,
        keyboardOptions: KeyboardOptions,
        modifier: Modifier,
    ) {
        CompactFilterField(
            label = "$boundLabel min",
            text = if (isFrom) fromMinutes.value else toMinutes.value,
            onValueChange = { text ->
                // Only the bound being edited is updated
                if (isFrom) {
                    fromMinutes.value = digitsOnlyTake3(text)
                } else {
                    toMinutes.value = digitsOnlyTake3(text)
                }
                emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
            },
            placeholder = if (isFrom) "2" else "6",
            modifier = modifier,
            statusText = "$boundLabel minutes",
            keyboardOptions = keyboardOptions,
            focusRequester = if (isFrom) focusRequester else null,
            testTag = CompactFilterKeys.minutesKey(isFrom),
        )
    }

    /**
     * One seconds field of a duration range, the mirror of renderMinutesInput. It takes no focus
     * requester on either end.
     */
    @Composable
    internal fun renderSecondsInput(
        boundLabel: String,
        isFrom: Boolean,
        fromSeconds: MutableState<String>,
        toSeconds: MutableState<String>,
        onChange: (String) -> Unit,
        fromMinutes: MutableState<String>,
        toMinutes: MutableState<String>,
        keyboardOptions: KeyboardOptions,
        modifier: Modifier,
    ) {
        CompactFilterField(
            label = "$boundLabel sec",
            text = if (isFrom) fromSeconds.value else toSeconds.value,
            onValueChange = { text ->
                // Only the bound being edited is updated
                if (isFrom) {
                    fromSeconds.value = digitsOnlyTake3(text)
                } else {
                    toSeconds.value = digitsOnlyTake3(text)
                }
                emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
            },
            placeholder = if (isFrom) "30" else "15",
            modifier = modifier,
            statusText = "$boundLabel seconds",
            keyboardOptions = keyboardOptions,
            testTag = CompactFilterKeys.secondsKey(isFrom),
        )
    }

    /**
     * The same steps as the compact minutes field's change handler, offered for callers that hold
     * the states themselves.
     */
    internal fun onMinutesTextChange(onChange: (String) -> Unit, minutes: MutableState<String>, seconds: MutableState<String>, text: String) {
        minutes.value = digitsOnlyTake3(text)
        onChange(hoursAndMinutesToMinutes(minutes.value, seconds.value))
    }

    /**
     * Clearing empties the minutes state, then reports the value built from the empty minutes and
     * the current seconds.
     */
    internal fun onMinutesCleared(onChange: (String) -> Unit, minutes: MutableState<String>, seconds: MutableState<String>) {
        minutes.value = ""
        onChange(hoursAndMinutesToMinutes(minutes.value, seconds.value))
    }

    internal fun onSecondsTextChange(onChange: (String) -> Unit, seconds: MutableState<String>, minutes: MutableState<String>, text: String) {
        seconds.value = digitsOnlyTake3(text)
        onChange(hoursAndMinutesToMinutes(minutes.value, seconds.value))
    }

    internal fun onSecondsCleared(onChange: (String) -> Unit, seconds: MutableState<String>, minutes: MutableState<String>) {
        seconds.value = ""
        onChange(hoursAndMinutesToMinutes(minutes.value, seconds.value))
    }

    /**
     * The from/to handlers below each write one of the four duration states, filtered or emptied,
     * before reporting the whole range. Every report therefore reflects the edit just made.
     */
    private fun onFromMinutesChange(
        fromMinutes: MutableState<String>, onChange: (String) -> Unit,
        fromSeconds: MutableState<String>, toMinutes: MutableState<String>, toSeconds: MutableState<String>,
        text: String,
    ) {
        fromMinutes.value = digitsOnlyTake3(text)
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    /**
     * Clears only the from-minutes state; the other three parts stay as they were in the reported
     * range.
     */
    private fun onFromMinutesCleared(
        fromMinutes: MutableState<String>, onChange: (String) -> Unit,
        fromSeconds: MutableState<String>, toMinutes: MutableState<String>, toSeconds: MutableState<String>,
    ) {
        fromMinutes.value = ""
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    private fun onFromSecondsChange(
        fromSeconds: MutableState<String>, onChange: (String) -> Unit,
        fromMinutes: MutableState<String>, toMinutes: MutableState<String>, toSeconds: MutableState<String>,
        text: String,
    ) {
        fromSeconds.value = digitsOnlyTake3(text)
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    private fun onFromSecondsCleared(
        fromSeconds: MutableState<String>, onChange: (String) -> Unit,
        fromMinutes: MutableState<String>, toMinutes: MutableState<String>, toSeconds: MutableState<String>,
    ) {
        fromSeconds.value = ""
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    /**
     * Same pattern for the upper end: the to-minutes state is updated before the range is
     * reported.
     */
    private fun onToMinutesChange(
        toMinutes: MutableState<String>, onChange: (String) -> Unit,
        fromMinutes: MutableState<String>, fromSeconds: MutableState<String>, toSeconds: MutableState<String>,
        text: String,
    ) {
        toMinutes.value = digitsOnlyTake3(text)
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    private fun onToMinutesCleared(
        toMinutes: MutableState<String>, onChange: (String) -> Unit,
        fromMinutes: MutableState<String>, fromSeconds: MutableState<String>, toSeconds: MutableState<String>,
    ) {
        toMinutes.value = ""
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    private fun onToSecondsChange(
        toSeconds: MutableState<String>, onChange: (String) -> Unit,
        fromMinutes: MutableState<String>, fromSeconds: MutableState<String>, toMinutes: MutableState<String>,
        text: String,
    ) {
        toSeconds.value = digitsOnlyTake3(text)
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    private fun onToSecondsCleared(
        toSeconds: MutableState<String>, onChange: (String) -> Unit,
        fromMinutes: MutableState<String>, fromSeconds: MutableState<String>, toMinutes: MutableState<String>,
    ) {
        toSeconds.value = ""
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    /**
     * Clearing goes through updateTextAndNotify with an empty string, so it follows the same path as a
     * normal edit.
     */
    private fun onFilterTextCleared(onChange: (String) -> Unit, text: MutableState<String>) {
        updateTextAndNotify(onChange, text, "")
    }

    /**
     * Keeps the current end and replaces the start with the text as given; no sanitizing happens
     * on this path.
     */
    private fun onRangeStartChange(end: MutableState<String>, onChange: (String) -> Unit, start: MutableState<String>, text: String) {
        updateRange(onChange, start, end, text, end.value)
    }

    /**
     * Empties the start while keeping the end, so the joined range carries only its upper part.
     */
    private fun onRangeStartCleared(end: MutableState<String>, onChange: (String) -> Unit, start: MutableState<String>) {
        updateRange(onChange, start, end, "", end.value)
    }

    /**
     * Keeps the current start and replaces the end with the text as given.
     */
    private fun onRangeEndChange(start: MutableState<String>, onChange: (String) -> Unit, end: MutableState<String>, text: String) {
        updateRange(onChange, start, end, start.value, text)
    }
}
