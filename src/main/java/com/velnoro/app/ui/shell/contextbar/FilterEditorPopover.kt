package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.ui.components.filters.FilterCatalogFlows
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.components.filters.rememberFilterCatalogSnapshot
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.shell.contextbar.FilterMenu
import com.velnoro.p3.ui.components.filters.FilterColumnType
import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlin.time.Clock

/**
 * The editor of one filter condition, under [anchor]: the column's name and operator (which opens
 * the operator menu) over the input the operator's shape takes, from [FilterMenu]: a text or
 * number field, a range, a tolerance, minutes and seconds, a date typed as DD/MM/YYYY, a relative
 * date, a star rating, or the values to pick ([tags], the library's local sources [playlists],
 * [savedFilters], the catalog's artists, albums and genres). [onValueChange] reports a typed
 * value, [onListChange] picked values (lists, ids and their labels); [onRemove] takes the
 * condition away.
 */
@Composable
internal fun FilterEditorPopover(
    column: FilterColumn,
    operator: FilterOperator,
    value: String,
    selectedTags: List<Tag>,
    selectedIds: List<String>,
    selectedLabels: List<String>,
    anchor: ContextPopoverAnchor,
    catalogFlows: FilterCatalogFlows,
    tags: List<Tag>,
    playlists: List<String>,
    savedFilters: List<SavedFilter>,
    editorSearchText: String?,
    onOperatorChange: (FilterOperator) -> Unit,
    onValueChange: (FilterOperator, String) -> Unit,
    onListChange: (FilterOperator, List<Tag>, List<String>, List<String>) -> Unit,
    onDismiss: () -> Unit,
    onRemove: () -> Unit,
    selectedGroupId: String?,
    currentSavedFilterId: String? = null,
    matchCount: String? = null,
) {
    val density = LocalDensity.current
    val spacing = TangleDesignSystem.spacing
    val menuOperator = remember(column.id) { mutableStateOf(operator) }
    val display = remember(column.id) { mutableStateOf(operator) }
    // The row's operator wins when it changes elsewhere (another editor, a reset).
    LaunchedEffect(operator) {
        menuOperator.value = operator
        display.value = operator
    }
    val operatorMenuExpanded = remember { mutableStateOf(false) }
    val searchText = remember(column.id, selectedGroupId) { mutableStateOf(editorSearchText.orEmpty()) }
    val searchFocus = remember { FocusRequester() }
    val valueFocus = remember { FocusRequester() }
    val searchAnchor = remember { mutableStateOf<ContextPopoverAnchor?>(null) }
    val tolerancePopoverOpen = remember { mutableStateOf(false) }
    val toleranceAnchor = remember { mutableStateOf<ContextPopoverAnchor?>(null) }
    val relativeTimeMenuOpen = remember { mutableStateOf(false) }
    val relativeTimeAnchor = remember { mutableStateOf<ContextPopoverAnchor?>(null) }
    val catalog = rememberFilterCatalogSnapshot(catalogFlows, column.id)
    val shape = column.inputShapeFor(menuOperator.value)
    // The phone shell edits the condition in a sheet over the same inputs (a date in the date editor), with the
    // tracks it keeps ([matchCount]): Apply closes it, Remove takes the condition away.
    if (LocalShellChrome.current == ShellChrome.Compact) {
        if (column.type == FilterColumnType.Date) {
            CompactDateFilterEditorSheet(
                column, column.operators, operator, value, null, Clock.System.todayIn(TimeZone.currentSystemDefault()),
                onOperatorChange, onValueChange, onRemove, onDismiss,
            )
            return
        }
        CompactFilterEditorSheet(
            column.label, column.id, column.operators, menuOperator.value, { describeOperator(column, it) },
            { menuOperator.value = it; onOperatorChange(it) },
            shape == FilterInputShape.SingleSelect || shape == FilterInputShape.MultiSelect, searchText.value,
            { searchText.value = it }, matchCount, onRemove = onRemove, onApply = onDismiss, onClose = onDismiss,
        ) {
            FilterMenu.renderSimpleFilterMenu(
                true, shape, column, value, valueFocus, onValueChange, menuOperator, spacing, "", density,
                tolerancePopoverOpen, relativeTimeMenuOpen, selectedIds, onListChange, catalog, tags, playlists,
                savedFilters, currentSavedFilterId.orEmpty(), selectedTags, selectedLabels, toleranceAnchor,
                relativeTimeAnchor, searchText,
            )
        }
        return
    }
    val positioner = remember(anchor, density) { ContextPopoverPositioner(anchor, with(density) { spacing.itemGap.roundToPx() }) }
    Popup(
        popupPositionProvider = positioner,
        onDismissRequest = {
            // While the operator, tolerance or unit menu is open, a click outside closes that one.
            if (!operatorMenuExpanded.value && !tolerancePopoverOpen.value && !relativeTimeMenuOpen.value) onDismiss()
        },
        properties = PopupProperties(focusable = true, dismissOnClickOutside = true),
    ) {
        R.FilterMenuPopup(
            column = column,
            density = density,
            operatorMenuExpanded = operatorMenuExpanded,
            shape = shape,
            searchText = searchText,
            searchFocus = searchFocus,
            loadMore = {
                FilterMenu.renderSimpleFilterMenu(
                    false, shape, column, value, valueFocus, onValueChange, menuOperator, spacing, "", density,
                    tolerancePopoverOpen, relativeTimeMenuOpen, selectedIds, onListChange, catalog, tags, playlists,
                    savedFilters, currentSavedFilterId.orEmpty(), selectedTags, selectedLabels, toleranceAnchor,
                    relativeTimeAnchor, searchText,
                )
                TangleButton(
                    label = "Remove filter",
                    onClick = onRemove,
                    modifier = Modifier.padding(spacing.space8),
                    appearance = TangleButtonAppearance.Link,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = null,
                    trailingIcon = null,
                )
            },
            menuOperator = menuOperator,
            searchAnchor = searchAnchor,
            display = display,
            onOperatorChange = onOperatorChange,
        )
    }
}
