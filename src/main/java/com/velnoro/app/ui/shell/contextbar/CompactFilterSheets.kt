/*
 * Builds the compact bottom sheets for editing and adding filters, each placed in a
 * CompactSheetScaffold that takes a header, an optional action body and the main content. The
 * editor sheet keeps no state of its own: the operator, the summary text and every action go back
 * to the caller through callbacks. The add sheet holds only its search query, and it filters and
 * groups the columns again on each recomposition. CompactFilterSheetHeader supplies the title and
 * the optional subtitle for the editor sheet.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.components.filters.AdvancedGroupOperator
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.player.ui.shell.compact.CompactSheetHeight
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold

// Operators offered for combining the conditions of a filter group.
private val advancedGroupOperators: List<AdvancedGroupOperator> =
    listOf(AdvancedGroupOperator.AnyTrue, AdvancedGroupOperator.AllTrue)

// ---- Filter editor sheet -------------------------------------------------

@Composable
fun CompactFilterEditorSheet(
    title: String,
    columnId: FilterColumnId,
    operators: List<FilterOperator>,
    selectedOperator: FilterOperator,
    operatorLabel: (FilterOperator) -> String,
    onOperatorChange: (FilterOperator) -> Unit,
    enabled: Boolean,
    summary: String,
    onSummaryChange: (String) -> Unit,
    badgeLabel: String?,
    columns: List<FilterOperator>? = operators,
    enableSubmit: Boolean = true,
    onRemove: () -> Unit,
    onApply: () -> Unit,
    onClose: () -> Unit,
    content: @Composable () -> Unit
) {
    // Read once here so that this spacing set is passed to FilterEditorColumn and not looked up
    // again inside it.
    val s = TangleDesignSystem.spacing
    // enableSubmit only enables the action body, while enabled only decides whether the search
    // field appears, so each flag can be set without the other.
    CompactSheetScaffold(
        onClose = onClose,
        modifier = Modifier.testTag("compact-filter-editor-sheet"),
        header = { CompactFilterSheetHeader(title = title, subtitle = badgeLabel) },
        body = {
            CompactFilterEditorBody(
                enabled = enableSubmit,
                onRemove = onRemove,
                onApply = onApply,
                onDismiss = onClose,
            )
        },
    ) {
        // If columns is null, the comparison choices fall back to operators. One callback handles
        // both operator and comparison changes, so either pick calls onOperatorChange. scope
        // passes on the receiver of the scaffold's content lambda.
        FilterEditorColumn(
            spacing = s,
            searchLabel = title,
            columnId = columnId,
            operators = operators,
            operator = selectedOperator,
            operatorLabel = operatorLabel,
            onOperatorChange = onOperatorChange,
            onComparisonChange = onOperatorChange,
            showSearch = enabled,
            searchText = summary,
            onSearchChange = onSummaryChange,
            comparisons = columns ?: operators,
            content = content,
            scope = this,
        )
    }
}

// ---- Add-filter sheet ----------------------------------------------------

@Composable
fun CompactAddFilterSheet(
    columns: List<FilterColumn>,
    canAdd: Boolean,
    onAdd: (FilterColumn) -> Unit,
    onSuggestColumn: () -> Unit,
    onClose: () -> Unit,
) {
    // Spacing is passed down to AddFilterContent instead of being read there.
    val s = TangleDesignSystem.spacing
    // The query survives recompositions but starts empty each time the sheet enters composition.
    // The MutableState itself is handed on so the search field can read it and write to it.
    val query = remember { mutableStateOf("") }
    // A blank query keeps every column; otherwise match the display name, ignoring case.
    val filtered = columns.filter {
        // The blank test uses the raw text, but matching uses the trimmed text. A query of "  year
        // " becomes "year" and matches a column shown as "Year".
        query.value.isBlank() ||
            columnDisplayName(it).contains(query.value.trim(), ignoreCase = true)
    }
    // Grouping runs only on columns that passed the filter, so the groups follow the query.
    val grouped = groupFilterColumns(filtered)
    // The header is a shared value from CompactFilterSheetSingletons rather than a lambda built on
    // each call.
    CompactSheetScaffold(
        onClose = onClose,
        modifier = Modifier.testTag("compact-add-filter-sheet"),
        header = CompactFilterSheetSingletons.addFilterContent,
        body = if (canAdd) {
            { CompactAddFilterBody(onAdvanced = onSuggestColumn) }
        } else {
            // When canAdd is false, no body lambda is passed, so the advanced-column action is not
            // offered.
            null
        },
        height = CompactSheetHeight.Content,
    ) {
        // matchingGroups are worked out from the same query state that is passed as searchText.
        AddFilterContent(
            searchText = query,
            matchingGroups = grouped,
            spacing = s,
            onColumnSelected = onAdd,
            columnScope = this,
        )
    }
}

// ---- Sheet header --------------------------------------------------------

@Composable
fun CompactFilterSheetHeader(
    title: String,
    subtitle: String?,
    subtitleTag: String? = null,
) {
    // The padding is larger on top and on the sides than at the bottom, so the header sits close
    // to the content below it.
    val s = TangleDesignSystem.spacing
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = s.space24,
                end = s.space24,
                top = s.space24,
                bottom = s.space12,
            ),
        verticalArrangement = Arrangement.spacedBy(s.space2),
    ) {
        // The title stays on one line and ends in an ellipsis if it is too long. It is marked as a
        // heading for accessibility services.
        TangleText(
            text = title,
            style = TangleDesignSystem.typography.sheetTitle(),
            color = DesignColors.DarkTheme.DarkPrimary.tone1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.semantics { heading() },
        )
        // A null subtitle leaves out the second line completely. The editor sheet passes
        // badgeLabel here.
        if (subtitle != null) {
            // A test tag is added only when subtitleTag is given; otherwise the plain Modifier is
            // used.
            TangleText(
                text = subtitle,
                style = TangleDesignSystem.typography.sheetSubtitle(),
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
                modifier = subtitleTag?.let { Modifier.testTag(it) } ?: Modifier,
            )
        }
    }
}
