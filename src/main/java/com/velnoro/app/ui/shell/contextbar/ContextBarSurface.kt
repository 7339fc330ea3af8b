/*
 * Draws a full-width context bar in Compose. A tinted background box holds a column made of a
 * padded header section (top row plus metadata bars), followed by the optional extra content. A
 * hairline accent strip is overlaid along the box's bottom edge. Padding depends on the shell
 * chrome read from LocalShellChrome, and the other inputs are forwarded to ContextBarTopRow and
 * ContextMetaBars, so the caller owns the state and receives changes back through the callbacks.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.app.ui.shell.library.LibraryVisualization

// Lays out the bar's background box, the top row and metadata, optional extra content
// and a bottom strip.
@Composable
fun ContextBar(
    identity: ContextIdentityModel,
    onPrimary: (() -> Unit)? = null,
    metadata: List<String>,
    searchQuery: String,
    searchFilter: String,
    onSearch: (String) -> Unit,
    onQueryChanged: (String) -> Unit = { ignoreQuery(it) },
    onFilterChanged: (String) -> Unit = { ignoreFilter(it) },
    expanded: Boolean,
    count: Int,
    onSort: () -> Unit,
    searchFocus: FocusRequester?,
    onRefresh: (() -> Unit)?,
    visualization: LibraryVisualization,
    onVisualizationChange: (LibraryVisualization) -> Unit,
    modifier: Modifier = Modifier,
    onEmptyAction: () -> Unit = { onEmptyClick() },
    extraContent: (@Composable () -> Unit)?,
    metaContent: (@Composable () -> Unit)? = null,
    showBar: Boolean = true,
) {
    val spacing = TangleDesignSystem.spacing
    // compact is true only when the ambient chrome equals ShellChrome.Compact; every other chrome
    // value gets the wider padding below.
    val compact = LocalShellChrome.current == ShellChrome.Compact
    // Box stacks its children, so the bottom strip drawn later overlaps the column's lower edge
    // instead of adding height beneath it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(DesignColors.ContrastTheme.ContrastPrimary.tone1),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Compact chrome pads 16 on each side and 8 top and bottom; otherwise it is 24 on the
            // sides, 24 on top and 16 at the bottom, with space4 between the top row and meta
            // bars.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = if (compact) spacing.space16 else spacing.space24,
                        end = if (compact) spacing.space16 else spacing.space24,
                        top = if (compact) spacing.space8 else spacing.space24,
                        bottom = if (compact) spacing.space8 else spacing.space16,
                    ),
                verticalArrangement = Arrangement.spacedBy(spacing.space4),
                horizontalAlignment = Alignment.Start,
            ) {
                // Several arguments land on differently named parameters: expanded becomes
                // isCompact, onSort becomes onSearchClick, onRefresh becomes onClearClick,
                // onQueryChanged becomes onFilterChange, onFilterChanged becomes onSortChange,
                // onEmptyAction becomes onSyncClick and showBar becomes isEnabled, so changing
                // either signature means re-checking this mapping.
                ContextBarTopRow(
                    identity = identity,
                    onIdentityClick = onPrimary,
                    onSyncClick = onEmptyAction,
                    primaryText = searchQuery,
                    secondaryText = searchFilter,
                    onSearchChange = onSearch,
                    isCompact = expanded,
                    count = count,
                    onSearchClick = onSort,
                    focusRequester = searchFocus,
                    onClearClick = onRefresh,
                    onFilterChange = onQueryChanged,
                    onSortChange = onFilterChanged,
                    visualization = visualization,
                    onVisualizationChange = onVisualizationChange,
                    isEnabled = showBar,
                )
                // metaContent defaults to null and is forwarded as the search-and-filter menu slot
                // together with the metadata strings.
                ContextMetaBars(
                    identitySections = metadata,
                    contextSearchAndFilterMenu = metaContent,
                )
            }
            // Extra content sits outside the padded column, so it spans the full width without
            // header padding; when it is null nothing is added.
            if (extraContent != null) extraContent() else Unit
        }
        // Its height is the design system's hairline stroke, and BottomStart alignment keeps it on
        // the bottom edge whatever height the column reaches.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(TangleDesignSystem.strokes.hairline)
                .background(DesignColors.AccentTheme.AccentPrimary.tone3),
        )
    }
}

// The defaults of the bar's optional callbacks: a query, a filter or an empty-state tap nobody handles.
private fun ignoreQuery(query: String) = Unit

private fun ignoreFilter(filter: String) = Unit

private fun onEmptyClick() = Unit
