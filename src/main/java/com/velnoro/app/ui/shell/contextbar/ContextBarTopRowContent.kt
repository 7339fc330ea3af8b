package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.app.ui.shell.library.LibraryVisualization
import com.velnoro.app.ui.shell.library.LibraryVisualizationSwitch
import com.velnoro.app.ui.shell.library.libraryTextInputFocus
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKindIcon
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.SemanticColors

/**
 * The identity group of a context bar: the title with its suffix, the icons of its sources, and
 * the sync button ([ContextIdentityModel.syncLabel], spinning while a sync runs, off while one is
 * blocked), which runs [onSyncGo]. A tap on the title runs [onPrimary].
 */
@Composable
internal fun ContextIdentity(
    identity: ContextIdentityModel,
    modifier: Modifier = Modifier,
    onPrimary: (() -> Unit)?,
    onSyncGo: () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier = modifier.testTag("context-bar:identity"),
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleText(
            text = listOfNotNull(identity.title, identity.titleSuffix).joinToString(" "),
            modifier = if (onPrimary != null) Modifier.tangleClickable(onClick = onPrimary) else Modifier,
            style = TangleDesignSystem.typography.uiXxlSemiBold,
            color = SemanticColors.TextColors.text5,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        identity.sources.forEach { kind -> SourceKindIcon(kind, Modifier.size(16.dp)) }
        identity.syncLabel?.let { label ->
            TangleButton(
                label = label,
                onClick = onSyncGo,
                modifier = Modifier.testTag("context-bar:sync"),
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                leadingIcon = identity.syncIcon,
                trailingIcon = null,
                showLeadingIcon = true,
                enabled = !identity.syncBlocked,
                loading = identity.syncInProgress,
            )
        }
    }
}

/**
 * The controls beside a context bar's identity: the search field ([primaryText] under the
 * placeholder [secondaryText]; each change goes to [onSearchChange], Enter to [onFilterChange],
 * the clear button to [onClearClick]), the Filters button showing [count] filters and whether
 * the filter panel is open ([isCompact]), which runs [onSearchClick], and the table or graph
 * switch. [isEnabled] false leaves only the switch.
 */
@Composable
internal fun ContextBarTopRowContent(
    primaryText: String,
    secondaryText: String,
    onSearchChange: (String) -> Unit,
    onFilterChange: (String) -> Unit,
    onSortChange: (String) -> Unit,
    isCompact: Boolean,
    count: Int,
    onSearchClick: () -> Unit,
    focusRequester: FocusRequester?,
    onClearClick: (() -> Unit)?,
    visualization: LibraryVisualization,
    onVisualizationChange: (LibraryVisualization) -> Unit,
    isEnabled: Boolean,
) {
    val spacing = TangleDesignSystem.spacing
    Row(horizontalArrangement = Arrangement.spacedBy(spacing.space8), verticalAlignment = Alignment.CenterVertically) {
        if (isEnabled) {
            ContextBarSearchField(
                value = primaryText,
                placeholder = secondaryText,
                onValueChange = onSearchChange,
                modifier = Modifier.width(spacing.space160 * 2).libraryTextInputFocus(),
                testTag = "context-bar:search",
                focusRequester = focusRequester,
                onClear = onClearClick,
                onSubmit = onFilterChange,
            )
            TangleButton(
                label = if (count > 0) "Filters · $count" else "Filters",
                onClick = onSearchClick,
                modifier = Modifier.testTag("context-bar:filters"),
                appearance = if (isCompact) TangleButtonAppearance.Filled else TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                leadingIcon = AppIcons.funnel(),
                trailingIcon = null,
                showLeadingIcon = true,
            )
        }
        LibraryVisualizationSwitch(visualization, onVisualizationChange)
    }
}

/**
 * A context bar's search field: [value] under [placeholder], each change to [onValueChange]; its
 * clear button empties it and runs [onClear], Enter hands the text to [onSubmit].
 */
@Composable
fun ContextBarSearchField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    testTag: String? = null,
    focusRequester: FocusRequester? = null,
    onClear: (() -> Unit)? = null,
    onSubmit: ((String) -> Unit)? = null,
) {
    TangleInputText(
        value = value,
        onValueChange = onValueChange,
        onClear = {
            onValueChange("")
            onClear?.invoke()
        },
        placeholder = placeholder,
        modifier = if (testTag != null) modifier.testTag(testTag) else modifier,
        focusRequester = focusRequester,
        accessibleLabel = placeholder,
        onImeAction = onSubmit?.let { submit -> { submit(value) } },
    )
}
