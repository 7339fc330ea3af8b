/*
 * Renders the context bar's metadata and badge rows, and decides which filter columns to show.
 * ContextMetadataRow lays out caption strings separated by bullets. ContextBadgeRow turns badge
 * models into badges: it wires the change-review and sync-resolve badges to their click callbacks
 * and spins the icon of any badge marked spinning through syncSpin. resolveFilterColumns takes
 * columns from a saved payload first, then from the live filter rows, and falls back to the
 * filterColumnsFor defaults only when there is no query. filterColumnsFor drops the Bpm and Key
 * columns when the presence data says the tracks lack them.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.domain.core.TrackAttributePresence
import com.velnoro.p3.domain.filtering.SavedUiFilterPayload
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleBadge
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.CompositionFlags
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.filterstate.FilterUiState

/**
 * Computed once when the file loads, in the declaration order of FilterColumnId.values(), and
 * shared by every call to filterColumnsFor.
 */
private val contextFilterColumns = FilterColumnId.values().filter { it.isUserFacing }

@Composable
internal fun ContextMetadataRow(
    items: List<String>,
) {
    // An empty list renders nothing at all, not even an empty Row.
    if (items.isEmpty()) return
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space6),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        items.forEachIndexed { i, item ->
            // Items after the first are preceded by a bullet separator.
            if (i > 0) {
                TangleText(
                    "•",
                    style = TangleDesignSystem.typography.caption,
                    color = DesignColors.DarkTheme.DarkPrimary.tone8,
                    maxLines = 1,
                )
            }
            // Each item is held to one line and ellipsized, so a long item shortens instead of
            // wrapping and growing the row's height.
            TangleText(
                item,
                style = TangleDesignSystem.typography.caption,
                color = DesignColors.DarkTheme.DarkPrimary.tone6,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
internal fun ContextBadgeRow(
    badges: List<ContextBadgeModel>,
    onChangesClick: () -> Unit,
    onInterruptedClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        badges.forEach { badge ->
            val spinModifier = if (badge.spinning) Modifier.syncSpin() else Modifier
            // The "Changes" and "Interrupted" badges are clickable; other badges are plain.
            val badgeModifier = when {
                // opensChangeReview is checked first, so a badge with both flags only opens change
                // review and uses the onChangesClick callback.
                badge.opensChangeReview -> Modifier
                    .pointerHoverIcon(PointerIcon.Hand)
                    .tangleClickable(onClick = onChangesClick)
                    .reviewChangesSemantics(onChangesClick)
                    .testTag("context-bar:changes-badge")
                badge.opensSyncAndResolve -> Modifier
                    .pointerHoverIcon(PointerIcon.Hand)
                    .tangleClickable(onClick = onInterruptedClick)
                    .syncResolveSemantics(onInterruptedClick)
                    .testTag("context-bar:interrupted-badge")
                else -> Modifier
            }
            // spinModifier goes on the icon rather than the badge, so only the leading icon
            // rotates while the label stays still.
            TangleBadge(
                label = badge.label,
                modifier = badgeModifier,
                leadingIcon = badge.icon,
                iconTone = badge.iconTone,
                dotTone = badge.dotTone,
                iconModifier = spinModifier,
            )
        }
    }
}

// Rotates continuously unless the composition flag is set, in which case the modifier is returned unchanged.
@Composable
private fun Modifier.syncSpin(): Modifier {
    if (CompositionFlags.IsTesting.current) {
        return this
    }
    // One full turn every 1000 ms at constant speed. The 0 and 360 degree angles look the same, so
    // each restart of the repeat shows no visible jump.
    val rotation = rememberInfiniteTransition(label = "contextSyncBadge").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(1_000, easing = LinearEasing)),
        label = "contextSyncBadgeRotation",
    )
    // The angle is read inside the layer block, so each frame applies the current rotation.
    return graphicsLayer { rotationZ = rotation.value }
}

fun resolveFilterColumns(
    filterState: FilterUiState,
    payload: SavedUiFilterPayload?,
    query: String?,
    presence: TrackAttributePresence?,
): List<FilterColumnId> {
    val defaults = filterColumnsFor(presence)
    // Saved rows whose key fromStorageKey cannot map are dropped, and duplicates collapse to their
    // first occurrence.
    val persistedColumns = payload?.rows
        ?.mapNotNull { row -> row.columnId.let { key -> FilterColumnId.fromStorageKey(key) } }
        ?.distinct()
        .orEmpty()
    // A non-null payload decides the result on its own, and the live filter rows are ignored. For
    // example, a payload whose keys all fail to map gives an empty list when query is "x", and
    // gives the defaults when query is null.
    if (payload != null) return persistedColumns.ifEmpty { if (query != null) emptyList() else defaults }
    // Without a payload, columns come from the current filter rows, kept in order of first
    // appearance.
    val rowColumns = filterState.filterRows.map { it.columnId }.distinct()
    return rowColumns.ifEmpty { if (query != null) emptyList() else defaults }
}

fun filterColumnsFor(presence: TrackAttributePresence?): List<FilterColumnId> {
    // With no presence data, every user-facing column is offered.
    if (presence == null) return contextFilterColumns
    return contextFilterColumns.filter { column ->
        when (column) {
            // Only Bpm and Key depend on presence; every other column is always kept.
            FilterColumnId.Bpm -> presence.hasBpm
            FilterColumnId.Key -> presence.hasKeyCamelot
            else -> true
        }
    }
}
