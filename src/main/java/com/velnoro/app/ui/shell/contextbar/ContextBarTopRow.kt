/*
 * Lays out the context bar's top row, choosing a stacked or side-by-side arrangement from the
 * available width. It also defines small modifier helpers for accessibility actions and rotation.
 * ContextBarTopRow measures its width with BoxWithConstraints, then places ContextIdentity and the
 * shared trailing controls in either a Column or a Row.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.LocalSpacing
import com.velnoro.app.ui.shell.library.LibraryVisualization

/**
 * Only identity, onIdentityClick and onSyncClick go to ContextIdentity. Every other parameter is
 * forwarded unchanged to ContextBarTopRowContent.
 */
@Composable
internal fun ContextBarTopRow(identity: ContextIdentityModel, onIdentityClick: (() -> Unit)?, onSyncClick: () -> Unit, primaryText: String, secondaryText: String, onSearchChange: (String) -> Unit, onFilterChange: (String) -> Unit, onSortChange: (String) -> Unit, isCompact: Boolean, count: Int, onSearchClick: () -> Unit, focusRequester: FocusRequester?, onClearClick: (() -> Unit)?, visualization: LibraryVisualization, onVisualizationChange: (LibraryVisualization) -> Unit, isEnabled: Boolean) {
    val spacing = LocalSpacing.current
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Building the trailing controls once as a lambda means both layout branches render
        // identical controls with identical arguments. Only their placement differs.
        val trailingContent: @Composable () -> Unit = {
            ContextBarTopRowContent(primaryText = primaryText, secondaryText = secondaryText, onSearchChange = onSearchChange, onFilterChange = onFilterChange, onSortChange = onSortChange, isCompact = isCompact, count = count, onSearchClick = onSearchClick, focusRequester = focusRequester, onClearClick = onClearClick, visualization = visualization, onVisualizationChange = onVisualizationChange, isEnabled = isEnabled)
        }
        // Below 760dp the trailing controls stack under the identity; at wider widths they sit beside it.
        if (this.maxWidth < 760.dp) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(spacing.space16),
                horizontalAlignment = Alignment.Start,
            ) {
                // Here the identity spans the full width above the controls, separated by space16.
                ContextIdentity(identity = identity, modifier = Modifier.fillMaxWidth(), onPrimary = onIdentityClick, onSyncGo = onSyncClick)
                trailingContent()
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing.space16),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) makes Row measure the trailing content first at its own width. The
                // identity then takes whatever width remains, and top alignment keeps both top
                // edges level.
                ContextIdentity(identity = identity, modifier = Modifier.weight(1f).padding(top = spacing.space0), onPrimary = onIdentityClick, onSyncGo = onSyncClick)
                trailingContent()
            }
        }
    }
}
/**
 * Gives the element a Button role and a labelled click action, so accessibility services can
 * invoke onReviewClick. Returning true reports the action as handled.
 */
internal fun Modifier.reviewChangesSemantics(onReviewClick: () -> Unit): Modifier = semantics {
    role = Role.Button
    onClick(label = "Review changes") { onReviewClick(); true }
}
/**
 * Uses the same pattern as reviewChangesSemantics, but with its own label and callback.
 */
internal fun Modifier.syncResolveSemantics(onSyncClick: () -> Unit): Modifier = semantics {
    role = Role.Button
    onClick(label = "Open Sync & resolve") { onSyncClick(); true }
}
/**
 * Reading rotation.value inside the graphicsLayer block means rotation changes update the layer
 * without recomposing the calling composable.
 */
private fun Modifier.rotationGraphicsLayer(rotation: State<Float>): Modifier = this.graphicsLayer { rotationZ = rotation.value }
