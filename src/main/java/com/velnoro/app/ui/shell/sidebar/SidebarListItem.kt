/*
 * Renders one sidebar navigation row and its row of source icons. SidebarListItem turns the drag
 * interaction, pointer hover and any visual-state override into one visual state and a style. From
 * that state and the editing and sync flags it decides whether the row is clickable, shows an edit
 * field or a label, spins a sync icon, and shows inline actions or a trailing count. A single
 * MutableInteractionSource is shared by the hoverable modifier and the hover-state reader, so
 * hover drives the visual state. The trailing count comes from resolveLabel, which reads the
 * shared metrics state through derivedStateOf.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceIcons
import com.velnoro.music.ui.designsystem.icons.rememberSourceIconPainter
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel

@Composable
fun SidebarListItem(
    model: SidebarListItemModel,
    modifier: Modifier = Modifier,
    callbacks: SidebarListItemCallbacks = SidebarListItemCallbacks(),
) {
    val item = model.presentation
    // Passed on as a State rather than read here, so only the derivedStateOf block below reads its
    // value and tracks changes to it.
    val metricsState = LocalMetricsState.current
    // Keyed on the metric id, the count label and the metrics state so a recycled row for another
    // item does not keep a label derived from the previous one; derivedStateOf limits recomposition
    // to changes in the resolved string.
    val labelState = remember(item.metricItemId, item.countLabel, metricsState) {
        derivedStateOf { item.resolveLabel(metricsState) }
    }
    // Remembered so the same source feeds both the hoverable modifier and isHovered across
    // recompositions; a fresh source each time would lose the hover flag.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val dragInteraction = model.dragInteraction
    // Hover is passed as isDropHovered, and the drag-hover flag is only looked up when the row has
    // a dragHoverItemId; otherwise it is false.
    val baseVisualState = resolveNavItemVisualState(
        interaction = dragInteraction,
        isDropHovered = isHovered,
        isExpandHovered = model.dragHoverItemId?.let { isSidebarDragHovered(it) } == true,
        controlledState = item.visualStateOverride,
    )
    val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
    val rowStyle = navItemStyle(selected = item.selected, state = baseVisualState)
    // Any drag interaction other than Normal or DropTarget locks the row: it is drawn at DragAlpha
    // and gets no click action.
    val isInteractionLocked = dragInteraction != SidebarUiModel.DragInteraction.Normal &&
        dragInteraction != SidebarUiModel.DragInteraction.DropTarget
    // Editing needs both callbacks; if either is null the row falls back to a plain label even
    // when model.editing is true. The non-null assertions in the edit branch depend on this check.
    val canCommitEdit = model.editing && callbacks.onEditCommit != null && callbacks.onEditCancel != null
    // A null action removes both the hand cursor and the clickable modifier below, so locked or
    // editing rows ignore taps.
    val rowClickAction = if (canCommitEdit || isInteractionLocked) null else callbacks.onClick
    // Inline actions take the place of the trailing count, so they appear only in the Hover state,
    // when there are actions, and never during an edit.
    val showInlineActions = baseVisualState == SidebarNavItemVisualState.Hover &&
        item.actions.isNotEmpty() &&
        !canCommitEdit
    val isSyncing = model.status == SidebarListItemStatus.Syncing
    // The infinite transition exists in composition only while this branch runs; otherwise the
    // angle is a fixed 0f. One linear turn per 1000 ms gives, for example, 90 degrees after 250
    // ms, and it wraps back to 0 each cycle.
    val tickRotationDegrees = if (isSyncing && model.animateSyncingIcon) {
        val transition = rememberInfiniteTransition(label = "sidebarSyncIcon")
        val value by transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(durationMillis = 1_000, easing = LinearEasing)),
            label = "sidebarSyncIconRotation",
        )
        value
    } else {
        0f
    }

    // Clip comes before background so the fill follows the rounded shape. Hover is disabled while
    // editing, so the source reports no hover over the text field.
    Row(
        modifier = modifier
            // While tracks are dragged, a row that takes them is a drop target (its bounds are registered).
            .then(model.dragHoverItemId?.let { Modifier.sidebarDragHoverBehavior(it, dragInteraction) } ?: Modifier)
            .fillMaxWidth()
            .height(36.dp)
            .clip(shape)
            .background(rowStyle.background)
            .hoverable(interactionSource = interactionSource, enabled = !canCommitEdit)
            .then(
                if (rowClickAction != null) {
                    Modifier.pointerHoverIcon(PointerIcon.Hand)
                } else {
                    Modifier
                },
            )
            .then(
                if (rowClickAction != null) {
                    Modifier.clickableNoIndication(onClick = rowClickAction)
                } else {
                    Modifier
                },
            )
            .then(
                item.testTag?.let { tag ->
                    Modifier.testTag(tag)
                } ?: Modifier,
            )
            .semantics { role = Role.Button }
            .graphicsLayer {
                // Set in the graphics layer so the half-opacity applies to the whole row content
                // at once, not per child.
                alpha = if (isInteractionLocked) DragAlpha else 1f
            }
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The source stack and its trailing spacer are both skipped when there are no sources, so
        // no gap is left.
        if (model.sourceStack.isNotEmpty()) {
            SidebarSourceStack(
                sources = model.sourceStack,
                overflowCount = model.overflowSourceCount,
            )
            Spacer(Modifier.width(8.dp))
        }

        // While syncing, the rotating arrows icon replaces the item's own icon and uses the same
        // tint.
        if (isSyncing) {
            TangleIcon(
                imageVector = AppIcons.arrowsClockwise,
                contentDescription = null,
                modifier = Modifier
                    .size(SizeTokens.IconSizes.size20)
                    .graphicsLayer { rotationZ = tickRotationDegrees },
                tint = rowStyle.icon,
            )
        } else {
            SidebarIcon(
                icon = item.icon,
                selected = item.selected,
                defaultTint = rowStyle.icon,
            )
        }
        Spacer(Modifier.width(8.dp))

        // The edit field takes the same weight as the label, so trailing actions or the count keep
        // their width.
        if (canCommitEdit) {
            SidebarEditableLabel(
                initialValue = item.label,
                onCommit = callbacks.onEditCommit!!,
                onCancel = callbacks.onEditCancel!!,
                modifier = Modifier.weight(1f),
                testTag = model.editFieldTestTag,
            )
        } else {
            TangleText(
                text = item.label,
                modifier = Modifier.weight(1f),
                style = if (item.selected) {
                    TangleDesignSystem.typography.bodyStrong
                } else {
                    TangleDesignSystem.typography.label
                },
                color = rowStyle.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        if (showInlineActions) {
            Spacer(Modifier.width(8.dp))
            SidebarItemActions(
                actions = item.actions,
                selected = item.selected,
            )
        }

        // While syncing, the synced text is fixed to "Syncing…" instead of the count label. It is
        // merged with the label resolved from the live metrics.
        val statusText = mergeStatusText(
            syncedStatusText = if (isSyncing) "Syncing\u2026" else item.countLabel,
            optimisticStatusText = labelState.value,
        )
        // The count and its spacer are shown only when inline actions are hidden and there is text
        // to show.
        if (!showInlineActions && statusText != null) {
            Spacer(Modifier.width(8.dp))
            SidebarCount(
                text = statusText,
                selected = item.selected,
            )
        }
    }
}

@Composable
fun SidebarSourceStack(
    sources: List<SourceKind>,
    modifier: Modifier = Modifier,
    overflowCount: Int = 0,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the first three sources are drawn, and a source without an icon is skipped rather
        // than replaced, so fewer than three icons can appear. The overflow count comes from the
        // caller; for example, five sources with overflowCount 2 show three icons and "+2".
        sources.take(3).forEach { source ->
            val icon = SourceIcons.sourceIcon(source, TangleSourceIconAppearance.Branded)
            if (icon != null) {
                val painter = rememberSourceIconPainter(icon)
                // Sources that pass hasSourceIcon are tinted a single color; all others keep the
                // painter's own colors.
                val colorFilter = if (SourceIcons.hasSourceIcon(source)) {
                    ColorFilter.tint(DesignColors.LightTheme.LightPrimary.tone4)
                } else {
                    null
                }
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.size(SizeTokens.IconSizes.size20),
                    contentScale = ContentScale.Fit,
                    colorFilter = colorFilter,
                )
            }
        }
        // Zero or negative counts show no overflow label.
        if (overflowCount > 0) {
            TangleText(
                text = "+$overflowCount",
                style = TangleDesignSystem.typography.caption,
                color = DesignColors.DarkTheme.DarkPrimary.tone8,
                maxLines = 1,
            )
        }
    }
}

// Prefers the formatted live metric for this row, falling back to its static count label.
private fun SidebarRowPresentation.resolveLabel(state: State<ShellSidebarMetricsState>): String? {
    // A row with no metric id never reads the metrics state. A row whose id is missing from the
    // map also falls back to countLabel.
    val metricId = metricItemId ?: return countLabel
    return state.value.metrics[metricId]?.let(::formatCount) ?: countLabel
}

/**
 * Opacity for rows locked by a drag interaction; unlocked rows use 1f.
 */
private const val DragAlpha = 0.5f
