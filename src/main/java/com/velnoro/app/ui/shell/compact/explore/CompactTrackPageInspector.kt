/*
 * Builds the compact inspector sheet for a track page's context bar. Values from the context bar
 * state and its UI model are folded into one CompactListDetails. Sheet actions are routed through
 * handleInspectorAction, and the sheet body is drawn by TrackInspectorContent. A small layout
 * modifier for horizontal shifting is also defined.
 */
package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.AppDesignSystem
import com.velnoro.p3.ui.designsystem.components.AppRadio
import com.velnoro.p3.ui.designsystem.components.AppText
import com.velnoro.p3.ui.designsystem.modifiers.appClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.ui.shell.compact.select.CompactListDetails
import com.velnoro.ui.shell.compact.select.CompactListInspectorAction
import com.velnoro.ui.shell.compact.select.CompactListInspectorSheet
import com.velnoro.ui.shell.compact.select.CompactListInspectorState
import com.velnoro.ui.shell.compact.select.CompactSelectRowUiModel
import com.velnoro.ui.shell.compact.select.LocalCompactListInspectorStateResolver
import com.velnoro.ui.shell.compact.select.deleteLabel
import com.velnoro.ui.shell.compact.select.formatTitleWithSubtitle
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import kotlin.math.roundToInt

/**
 * Measures the child with the incoming constraints and reports its own size unchanged. It then
 * places the child at x rounded to the nearest pixel, so x = 2.6 places it at 3 and x = -1.4 at
 * -1.
 */
private fun Modifier.offsetModifier(x: Float): Modifier =
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // The reported size ignores the offset, so siblings keep their positions while the content
        // draws shifted.
        layout(placeable.width, placeable.height) {
            placeable.place(x.roundToInt(), 0)
        }
    }

/**
 * Derives every display flag from contextBar and contextBarData, then hands them to the shared
 * list inspector sheet.
 */
@Composable
private fun CompactTrackPageInspector(
    contextBar: ContextBarState,
    contextBarData: CompactContextBarUiModel,
    toggleState: Boolean?,
    onCloseContextBar: () -> Unit,
    onPageBackNav: () -> Unit,
    onExploreAction: (ExploreAction) -> Unit,
    onDismiss: () -> Unit,
) {
    val selectedItem = contextBar.selectedItem
    val sharedList = contextBarData.sharedList
    val sharedActions = sharedList?.actions
    val page = contextBar.pageInfo
    // Keyed on contextBar, so subtitleProvider runs once per context bar value rather than on
    // every recomposition.
    val subtitle = remember(contextBar) { contextBar.subtitleProvider() }
    val sourceLabel = contextBar.badge ?: contextBarData.title
    val title = formatTitleWithSubtitle(page.platformName, contextBarData.titleSuffix)
    // Requires a focus id plus either a search query or graph mode. For example, a focus id with
    // no query and isGraph false gives false.
    val syncEnabled = contextBarData.focusId != null && (contextBarData.hasSearchQuery || contextBarData.isGraph)
    // Shown only when the selected item asks for actions and the shared list supplies no onEdit of
    // its own. A null selection gives false.
    val showActions = selectedItem?.showActions == true && sharedActions?.onEdit == null
    // Null unless the item shows delete and the shared list has no onDelete handler.
    val deleteActionLabel = selectedItem
        ?.takeIf { it.showDelete && sharedActions?.onDelete == null }
        ?.let { deleteLabel(it.countLabel) }

    val details = CompactListDetails(
        sourceLabel,
        title,
        subtitle,
        page.leading,
        page.sourceKind,
        syncEnabled,
        contextBarData.isGraph,
        page.caption,
        toggleState,
        showActions,
        page.footer,
        deleteActionLabel,
    )

    // Wraps an action so that it runs through invokeThenDismiss with the current onDismiss.
    val withDismiss = remember(onDismiss) {
        { action: () -> Unit -> invokeThenDismiss(onDismiss, action) }
    }

    // Falls back to the default inspector state when there is no key or no resolver.
    val inspectorState = contextBar.inspectorKey?.let { key ->
        LocalCompactListInspectorStateResolver.current?.resolve(key)
    } ?: CompactListInspectorState.Default

    // The action lambda is remembered on every value it captures, so a changed callback or
    // selection yields a fresh handler.
    CompactListInspectorSheet(
        details,
        onDismiss,
        remember(onExploreAction, onCloseContextBar, onPageBackNav, contextBar, selectedItem) {
            { action: CompactListInspectorAction ->
                handleInspectorAction(
                    onExploreAction,
                    onCloseContextBar,
                    onPageBackNav,
                    contextBar,
                    selectedItem,
                    action,
                )
            }
        },
        inspectorState,
    ) {
        // Receives the dismiss-wrapping helper so that content actions can close the sheet after
        // running.
        TrackInspectorContent(sharedActions, selectedItem, withDismiss, onExploreAction, contextBar)
    }
}
