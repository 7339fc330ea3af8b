/*
 * Composable cells for a fixed-height table row that, apart from the chevron and the capture
 * badges, apply cellModifier first in their chain, so the cell itself draws the 54 dp height,
 * clipping, state-dependent fill and bottom divider. A CellConfig passed to each cell chooses fill
 * and text colour from its active and emphasized flags and dims content through contentAlpha when
 * disabled. One-line text goes through TangleTableOverflowText, which turns on a full-text tooltip
 * only after layout reports that the text was ellipsized. Source icons and collection tags are
 * fitted with SubcomposeLayout: each item is measured once, then items are dropped from the end
 * until the rest plus a +N marker fit one row or two rows.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.CaptureProviderIcons
import com.velnoro.music.ui.designsystem.icons.SourceIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.music.ui.designsystem.icons.rememberSourceIconPainter
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureProvenanceBadge
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.tokens.BorderWidths
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SemanticColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import kotlin.math.roundToInt

/**
 * Height that cellModifier gives to the table cells, so cells placed side by side in a row share
 * one height; the track summary's 48 dp artwork leaves 3 dp above and below it.
 */
internal val rowHeight = 54.dp

/**
 * Shared table row cells. Each cell draws its own fill, divider and inset.
 */
@Composable
internal fun TangleTableChevronCell(
    expanded: Boolean,
    clickable: Boolean,
    cell: CellConfig,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    showDivider: Boolean = true,
) {
    // A quarter turn of the caret while expanded, eased over 200 ms with the emphasized curve; the
    // value goes into graphicsLayer, so only drawing rotates and the layout size stays the same.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        animationSpec = tween(
            durationMillis = 200,
            easing = MotionTokens.MotionAliases.emphasizedEasing,
        ),
        label = "tableChevronRotation",
    )
    val interactionModifier = if (clickable) {
        Modifier
            .pointerHoverIcon(PointerIcon.Hand)
            .clickableNoIndication(onClick = onClick)
    } else {
        Modifier
    }
    // The labels name the action a tap would take, so an expanded row is announced as "Collapse
    // instances" with the state "Expanded"; a non-clickable chevron exposes no label, state or
    // role.
    val semanticsModifier = Modifier.semantics {
        if (clickable) {
            contentDescription = if (expanded) "Collapse instances" else "Expand instances"
            stateDescription = if (expanded) "Expanded" else "Collapsed"
            role = Role.Button
        }
    }
    // With showDivider false the cell loses its fill as well as its divider, because cellModifier
    // then applies only the height and the clipping.
    Box(
        modifier = modifier
            .width(TangleDesignSystem.spacing.wide)
            .cellModifier(cell, showTrailingBorder = showDivider)
            .then(interactionModifier)
            .then(semanticsModifier),
        contentAlignment = Alignment.Center,
    ) {
        if (clickable) {
            TangleIcon(
                icon = AppIcons.caretRight,
                contentDescription = null,
                modifier = Modifier
                    .alpha(cell.contentAlpha)
                    .graphicsLayer { rotationZ = rotation },
                size = TangleIconSize.Icon16,
                tint = when {
                    // Active takes precedence over emphasized when both are set, in the same order
                    // cellModifier uses for the fill.
                    cell.isActive -> DesignColors.LightTheme.LightPrimary.tone1
                    cell.isEmphasized -> DesignColors.LightTheme.LightPrimary.tone7
                    else -> DesignColors.LightTheme.LightPrimary.tone6
                },
            )
        }
    }
}

@Composable
internal fun TangleTableInputCell(
    checked: Boolean,
    cell: CellConfig,
    modifier: Modifier = Modifier,
    showDot: Boolean = false,
) {
    Box(
        modifier = modifier
            .cellModifier(cell)
            .padding(
                start = TangleDesignSystem.spacing.inset,
                top = TangleDesignSystem.spacing.small,
                end = TangleDesignSystem.spacing.medium,
                bottom = TangleDesignSystem.spacing.small,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The dot replaces the radio entirely, so checked has no visible effect while showDot is
        // true.
        if (showDot) {
            Box(
                modifier = Modifier
                    .size(SizeTokens.IconSizes.size20)
                    .clip(CircleShape)
                    .background(DesignColors.ContrastTheme.ContrastPrimary.tone7),
            )
        } else {
            // onClick is null, so the radio only reflects checked and does not take clicks itself.
            TangleRadio(
                selected = checked,
                onClick = null,
                size = TangleInputSize.Small,
            )
        }
    }
}

@Composable
internal fun TangleTableTrackSummaryCell(
    title: String,
    subtitle: String,
    cell: CellConfig,
    startPadding: Dp = TangleDesignSystem.spacing.inset,
    modifier: Modifier = Modifier,
    background: Color = SemanticColors.RowColors.defaultBackground,
    tooltipEnabled: Boolean = false,
    showDivider: Boolean = true,
    image: @Composable (Modifier) -> Unit,
) {
    // No showDivider for the fill here either: turning the divider off also removes the fill and
    // keeps only the height and clipping.
    Row(
        modifier = modifier
            .cellModifier(cell, background, showTrailingBorder = showDivider)
            // No vertical padding: the row's height leaves the 48 dp artwork and the two lines none.
            .padding(start = startPadding, end = TangleDesignSystem.spacing.medium),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The caller's image slot receives a ready modifier with the 48 dp size, the disabled
        // dimming and the rounded clip, so the artwork only has to apply it.
        image(
            Modifier
                .size(48.dp)
                .alpha(cell.contentAlpha)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.medium)),
        )
        // weight(1f) gives the text column all width left after the artwork, spacing and paddings,
        // which is what lets the two lines ellipsize instead of widening the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .alpha(cell.contentAlpha),
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
            horizontalAlignment = Alignment.Start,
        ) {
            TangleTableOverflowText(
                text = title,
                style = TangleDesignSystem.typography.titleStyle,
                color = DesignColors.DarkTheme.DarkPrimary.tone1,
                tooltipEnabled = tooltipEnabled,
            )
            // The subtitle brightens to tone2 only on an active row and otherwise stays tone8,
            // while the title keeps tone1 in every state.
            TangleTableOverflowText(
                text = subtitle,
                style = TangleDesignSystem.typography.bodyStyle,
                color = when {
                    cell.isActive -> DesignColors.DarkTheme.DarkPrimary.tone2
                    else -> DesignColors.DarkTheme.DarkPrimary.tone8
                },
                tooltipEnabled = tooltipEnabled,
            )
        }
    }
}

@Composable
internal fun TangleTableTextCell(
    text: String,
    cell: CellConfig,
    modifier: Modifier = Modifier,
    alignment: TangleTableCellAlignment = TangleTableCellAlignment.Start,
    startPadding: Dp? = null,
    endPadding: Dp? = null,
    color: Color? = null,
    background: Color = SemanticColors.RowColors.defaultBackground,
    tooltipEnabled: Boolean = true,
    showDivider: Boolean = true,
) {
    // Padding mirrors with alignment: End puts the inset on the right and medium on the left,
    // Start the reverse; an explicit startPadding or endPadding overrides only its own side,
    // leaving the other computed from alignment.
    val end = alignment == TangleTableCellAlignment.End
    Box(
        modifier = modifier
            .cellModifier(cell, background, showTrailingBorder = showDivider)
            .padding(
                start = startPadding ?: if (end) {
                    TangleDesignSystem.spacing.medium
                } else {
                    TangleDesignSystem.spacing.inset
                },
                top = TangleDesignSystem.spacing.small,
                end = endPadding ?: if (end) {
                    TangleDesignSystem.spacing.inset
                } else {
                    TangleDesignSystem.spacing.medium
                },
                bottom = TangleDesignSystem.spacing.small,
            ),
        contentAlignment = if (end) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Row(
            modifier = Modifier.alpha(cell.contentAlpha),
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The optional colour dot sits on the outer side of the text: before it for Start,
            // after it for End, so an End cell with a colour reads text then dot against the right
            // inset.
            if (!end && color != null) {
                Box(
                    modifier = Modifier
                        .size(TangleDesignSystem.spacing.dot)
                        .clip(CircleShape)
                        .background(color),
                )
            }
            TangleTableOverflowText(
                text = text,
                style = TangleDesignSystem.typography.bodyStyle,
                color = cell.textColor,
                tooltipEnabled = tooltipEnabled,
            )
            if (end && color != null) {
                Box(
                    modifier = Modifier
                        .size(TangleDesignSystem.spacing.dot)
                        .clip(CircleShape)
                        .background(color),
                )
            }
        }
    }
}

@Composable
internal fun TangleTableOverflowText(
    text: String,
    style: TextStyle,
    color: Color,
    tooltipEnabled: Boolean = true,
) {
    // The tooltip with the full text is only enabled once the single-line text overflows.
    var isOverflowing by remember(text) { mutableStateOf(false) }
    // Blank text never gets a tooltip or a test tag. remember(text) resets isOverflowing to false
    // whenever the text changes, so a true left over from the previous string cannot enable the
    // tooltip before the new layout reports.
    TangleTooltipArea(
        tooltip = {
            TangleTooltip(
                text = text,
                maxLines = Int.MAX_VALUE,
                softWrap = true,
            )
        },
        enabled = tooltipEnabled && isOverflowing && text.isNotBlank(),
        modifier = Modifier.then(
            if (text.isBlank()) Modifier else Modifier.testTag("tangle-table-overflow:$text"),
        ),
    ) {
        // onTextLayout runs after each layout, so widening the column until the text fits turns
        // the tooltip off again, and narrowing it turns it back on.
        TangleText(
            text = text,
            style = style,
            color = color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { result -> isOverflowing = result.hasVisualOverflow },
        )
    }
}

/**
 * Same mirrored padding as the text cell but with no overrides, colour dot or tooltip, using the
 * cell style and End alignment by default; an ellipsized number has no way to show its full value.
 */
@Composable
internal fun TangleTableNumericCell(
    text: String,
    cell: CellConfig,
    modifier: Modifier = Modifier,
    alignment: TangleTableCellAlignment = TangleTableCellAlignment.End,
) {
    val end = alignment == TangleTableCellAlignment.End
    Box(
        modifier = modifier
            .cellModifier(cell)
            .padding(
                start = if (end) {
                    TangleDesignSystem.spacing.medium
                } else {
                    TangleDesignSystem.spacing.inset
                },
                top = TangleDesignSystem.spacing.small,
                end = if (end) {
                    TangleDesignSystem.spacing.inset
                } else {
                    TangleDesignSystem.spacing.medium
                },
                bottom = TangleDesignSystem.spacing.small,
            ),
        contentAlignment = if (end) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        TangleText(
            text = text,
            modifier = Modifier.alpha(cell.contentAlpha),
            style = TangleDesignSystem.typography.cellStyle,
            color = cell.textColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun TangleTableCollectionsCell(
    tags: List<CollectionTag>,
    cell: CellConfig,
    modifier: Modifier = Modifier,
    emptyLabel: String? = null,
    onEmptyClick: () -> Unit = {},
    onPositioned: ((IntOffset) -> Unit)? = null,
) {
    // Window position of the cell, passed to onPositioned on click.
    var anchor by remember { mutableStateOf(IntOffset.Zero) }
    // When onPositioned is set the whole cell is clickable and reports the stored anchor; without
    // it the cell takes no clicks, and only the empty-state button, if any, reacts.
    Box(
        modifier = modifier
            .cellModifier(cell)
            .onGloballyPositioned {
                // Placed before padding, so the anchor is the window position of the cell's outer
                // corner, rounded to whole pixels: (120.6, 40.4) becomes (121, 40).
                val position = it.positionInWindow()
                anchor = IntOffset(position.x.roundToInt(), position.y.roundToInt())
            }
            .padding(
                start = TangleDesignSystem.spacing.inset,
                top = TangleDesignSystem.spacing.small,
                end = TangleDesignSystem.spacing.medium,
                bottom = TangleDesignSystem.spacing.small,
            )
            .then(
                if (onPositioned == null) Modifier
                else Modifier.clickableNoIndication { onPositioned(anchor) },
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The add button appears only for an empty list with an emptyLabel; an empty list without
        // a label reaches FittedCollectionTags, which returns without drawing. The button prefers
        // onPositioned with the current anchor and falls back to onEmptyClick.
        if (tags.isEmpty() && emptyLabel != null) {
            TangleButton(
                text = emptyLabel,
                modifier = Modifier.alpha(cell.contentAlpha),
                size = TangleButtonSize.ExtraSmall,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Neutral,
                icon = AppIcons.plus,
                onClick = onPositioned?.let { { it(anchor) } } ?: onEmptyClick,
            )
        } else {
            FittedCollectionTags(
                modifier = Modifier.alpha(cell.contentAlpha),
                tags = tags,
            )
        }
    }
}

@Composable
internal fun TangleTableSourcesCell(
    sources: List<SourceKind>,
    cell: CellConfig,
    modifier: Modifier = Modifier,
    actions: Map<SourceKind, TangleTableSourceAction> = emptyMap(),
    background: Color = SemanticColors.RowColors.defaultBackground,
    showDivider: Boolean = true,
) {
    Box(
        modifier = modifier
            .cellModifier(cell, background, showTrailingBorder = showDivider)
            .semantics {
                // The description is every source's name joined by ", ", so a screen reader hears
                // all sources, including those replaced by the +N marker.
                contentDescription = sources.joinToString(", ") { it.name }
            }
            .padding(
                start = TangleDesignSystem.spacing.inset,
                top = TangleDesignSystem.spacing.small,
                end = TangleDesignSystem.spacing.medium,
                bottom = TangleDesignSystem.spacing.small,
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        FittedSourceIcons(
            modifier = Modifier.alpha(cell.contentAlpha),
            sources = sources,
            actions = actions,
        )
    }
}

@Composable
internal fun TangleTableCaptureProvenanceCell(
    badges: List<CaptureProvenanceBadge>,
    cell: CellConfig,
    modifier: Modifier = Modifier,
    onBadgeClick: ((CaptureProvenanceBadge) -> Unit)? = null,
) {
    // With no badges nothing is emitted, so this slot of the row has no fill, divider or height at
    // all.
    if (badges.isEmpty()) return
    Row(
        modifier = modifier
            .cellModifier(cell)
            .padding(
                start = TangleDesignSystem.spacing.inset,
                top = TangleDesignSystem.spacing.small,
                end = TangleDesignSystem.spacing.medium,
                bottom = TangleDesignSystem.spacing.small,
            )
            .alpha(cell.contentAlpha),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the first three badges are shown, with no marker for the rest; each badge gets a
        // click lambda bound to itself only when onBadgeClick is given, otherwise null.
        badges.take(3).forEach { badge ->
            CaptureProviderIcons.Badge(
                source = badge.provider,
                onClick = onBadgeClick?.let { click -> { click(badge) } },
            )
        }
    }
}

// Lays out source icons in a single row; icons that do not fit are replaced
// by a +N count.
@Composable
private fun FittedSourceIcons(
    sources: List<SourceKind>,
    actions: Map<SourceKind, TangleTableSourceAction>,
    modifier: Modifier = Modifier,
) {
    // The gap is converted to whole pixels once, so the fit check and the placement use the same
    // integer spacing.
    val spacingPx = with(LocalDensity.current) {
        TangleDesignSystem.spacing.small.roundToPx()
    }
    // The loose constraints keep the cell's maximums but drop the minimums that fillMaxSize sets,
    // so each icon measures at its own size instead of being stretched to the whole cell.
    SubcomposeLayout(modifier.fillMaxSize()) { constraints ->
        val looseConstraints = Constraints(
            maxWidth = constraints.maxWidth,
            maxHeight = constraints.maxHeight,
        )

        // Each icon is measured once under its own slot id and the fit loop reuses these
        // placeables, since a slot id may be subcomposed only once per measure pass.
        val icons = sources.mapIndexed { index, source ->
            subcompose("source-$index") { TableSourceIcon(source, actions[source]) }.single()
                .measure(looseConstraints)
        }
        val widthWithoutOverflow = rowWidth(spacingPx, icons)
        var visibleCount = sources.size
        var overflow: Placeable? = null
        // Example: five 20 px icons with 8 px gaps need 132 px; in 100 px, four icons plus a 16 px
        // "+1" need 128, three plus "+2" need exactly 100, so three icons and "+2" are shown. An
        // empty list needs 0 and skips the loop.
        if (widthWithoutOverflow > constraints.maxWidth) {
            visibleCount = (sources.size - 1).coerceAtLeast(0)
            while (visibleCount >= 0) {
                val hiddenCount = sources.size - visibleCount
                // The overflow slot id includes the hidden count, and that count grows by one each
                // pass, so no id repeats within one measure pass.
                val candidate = subcompose("source-overflow-$hiddenCount") {
                    TableSourceOverflow(hiddenCount)
                }.single().measure(looseConstraints)
                val width = rowWidth(spacingPx, icons.take(visibleCount) + candidate)
                // The first count that fits wins; at zero visible icons the +N text alone is kept
                // even if it is wider than the cell.
                if (width <= constraints.maxWidth || visibleCount == 0) {
                    overflow = candidate
                    break
                }
                visibleCount--
            }
        }

        val visible: List<Placeable> = buildList {
            addAll(icons.take(visibleCount.coerceAtLeast(0)))
            overflow?.let(::add)
        }
        // The layout takes the full cell size and places items from the start edge with
        // placeRelative, so they mirror in right-to-left layouts; y is clamped at 0, pinning an
        // item taller than the cell to the top.
        layout(constraints.maxWidth, constraints.maxHeight) {
            var x = 0
            visible.forEach { placeable ->
                placeable.placeRelative(
                    x = x,
                    y = ((constraints.maxHeight - placeable.height) / 2).coerceAtLeast(0),
                )
                x += placeable.width + spacingPx
            }
        }
    }
}

// Total width of the placeables laid out in one row with the given spacing.
private fun rowWidth(spacing: Int, placeables: List<Placeable>): Int =
    placeables.sumOf { it.width } + spacing * (placeables.size - 1).coerceAtLeast(0)

@Composable
private fun TableSourceIcon(
    source: SourceKind,
    action: TangleTableSourceAction?,
) {
    // The icon box is built as a lambda so it can be wrapped in a tooltip area when the action has
    // a label, or emitted bare otherwise.
    val content: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .testTag("library-source-${source.name}")
                .semantics {
                    // An action's label, when present, replaces the source name as the spoken
                    // description.
                    contentDescription = action?.label ?: source.name
                }
                .then(
                    if (action?.onClick == null) Modifier
                    else Modifier
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickableNoIndication { action.onClick.invoke() },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // When no branded artwork exists the box stays empty but keeps its test tag,
            // description and any click handler.
            val icon = SourceIcons.sourceIcon(source, TangleSourceIconAppearance.Branded)
            if (icon != null) {
                Image(
                    painter = rememberSourceIconPainter(icon),
                    contentDescription = null,
                    modifier = Modifier.size(SizeTokens.IconSizes.size20),
                    colorFilter = when {
                        // Files gets the neutral faint tint, any other source for which
                        // hasSourceIcon is true gets the light primary tint, and the rest keep the
                        // artwork's own colours.
                        source == SourceKind.Files ->
                            ColorFilter.tint(DesignColors.NeutralTheme.NeutralFaint.tone1)
                        SourceIcons.hasSourceIcon(source) ->
                            ColorFilter.tint(DesignColors.LightTheme.LightPrimary.tone1)
                        else -> null
                    },
                )
            }
        }
    }
    if (action?.label != null) {
        TangleTooltipArea(tooltip = { TangleTooltip(action.label) }) { content() }
    } else {
        content()
    }
}

@Composable
private fun TableSourceOverflow(count: Int) {
    // softWrap false with one line keeps "+N" from breaking when measured under narrow
    // constraints.
    TangleText(
        text = "+$count",
        style = TangleDesignSystem.typography.labelStyle,
        color = DesignColors.DarkTheme.DarkPrimary.tone6,
        maxLines = 1,
        softWrap = false,
    )
}

@Composable
internal fun TangleTableRatingCell(
    rating: Int,
    cell: CellConfig,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .cellModifier(cell)
            .semantics {
                // Only the spoken count is clamped to 0..5; the stars compare index with rating
                // directly, so 7 fills all five and -1 fills none, agreeing with the clamped text.
                contentDescription = "${rating.coerceIn(0, 5)} out of 5 stars"
            }
            .padding(
                start = TangleDesignSystem.spacing.inset,
                top = TangleDesignSystem.spacing.small,
                end = TangleDesignSystem.spacing.medium,
                bottom = TangleDesignSystem.spacing.small,
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The fixed width keeps the star row the same size in every row, however wide the cell is.
        Row(
            modifier = Modifier
                .width(89.dp)
                .alpha(cell.contentAlpha),
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.xsmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Example: rating 3 fills indices 0, 1 and 2 and leaves 3 and 4 empty.
            repeat(5) { index ->
                val filled = index < rating
                TangleIcon(
                    icon = ratingIcon(filled),
                    contentDescription = null,
                    modifier = Modifier.size(SizeTokens.IconSizes.size16),
                    tint = if (filled) {
                        // ratingIcon returns the same star vector for both states, so the tint
                        // alone tells filled from empty.
                        SemanticColors.RowColors.filledColor
                    } else {
                        SemanticColors.RowColors.emptyColor
                    },
                )
            }
        }
    }
}

internal fun ratingIcon(filled: Boolean): ImageVector =
    AppIcons.starFill

// Lays out collection tags in at most two rows. Tags that do not fit are
// replaced by a +N tag whose tooltip lists the hidden labels.
@Composable
private fun FittedCollectionTags(
    tags: List<CollectionTag>,
    modifier: Modifier = Modifier,
) {
    // No tags means no subcomposition and no layout node, so the cell shows only its fill and
    // divider.
    if (tags.isEmpty()) return
    val spacingPx = with(LocalDensity.current) {
        TangleDesignSystem.spacing.small.roundToPx()
    }
    SubcomposeLayout(modifier.fillMaxSize()) { constraints ->
        val looseConstraints = Constraints(
            maxWidth = constraints.maxWidth,
            maxHeight = constraints.maxHeight,
        )
        // Each slot id may be subcomposed only once per measure pass, so every
        // tag is measured once up front and reused by the fitting loop.
        val tagPlaceables = tags.mapIndexed { index, tag ->
            subcompose("tag-$index") {
                // Each tag's label also serves as its semantic description.
                TangleCollectionTag(
                    label = tag.label,
                    source = tag.source,
                    size = TangleCollectionTagSize.Small,
                    semanticDescription = tag.label,
                )
            }.single().measure(looseConstraints)
        }

        // Counts are tried from all tags downward; with every tag visible no +N tag is composed.
        var visibleCount = tags.size
        var overflow: Placeable? = null
        while (visibleCount >= 0) {
            val overflowCount = tags.size - visibleCount
            val candidate = if (overflowCount > 0) {
                // The +N tooltip lists the dropped tail: with tags A to E and three visible, the
                // tag reads "+2" and the tooltip "D, E".
                val hiddenLabels = tags.drop(visibleCount).joinToString(", ") { it.label }
                subcompose("overflow-$overflowCount") {
                    TangleTooltipArea(
                        tooltip = {
                            TangleTooltip(
                                text = hiddenLabels,
                                maxLines = Int.MAX_VALUE,
                                softWrap = true,
                            )
                        },
                    ) {
                        TangleCollectionTag(
                            label = "+$overflowCount",
                            source = SourceKind.Overflow,
                            size = TangleCollectionTagSize.Small,
                        )
                    }
                }.single().measure(looseConstraints)
            } else {
                null
            }
            val widths = tagPlaceables.take(visibleCount).map { it.width } + listOfNotNull(candidate?.width)
            var currentWidth = 0
            var rows = 1
            // Greedy wrap: an item opens a new row when adding it with a gap would exceed
            // maxWidth, unless the row is still empty, so a single over-wide item still counts as
            // one row.
            widths.forEach { width ->
                val nextWidth = if (currentWidth == 0) width else currentWidth + spacingPx + width
                if (nextWidth > constraints.maxWidth && currentWidth != 0) {
                    rows += 1
                    currentWidth = width
                } else {
                    currentWidth = nextWidth
                }
            }
            // Example with 100 px, 8 px gaps and 40 px tags: five tags need three rows; four plus
            // a 30 px "+1" also need three; three plus "+2" give rows 40+40 and 40+30, so that
            // count is taken. At zero visible the +N tag is alone on one row, which ends the loop
            // there at the latest.
            if (rows <= 2) {
                overflow = candidate
                break
            }
            visibleCount--
        }

        // The kept tags plus the chosen +N tag, if any, are wrapped again with the same rule as
        // the fit check, so they form the same rows.
        val visible: List<Placeable> =
            tagPlaceables.take(visibleCount.coerceAtLeast(0)) + listOfNotNull(overflow)

        val rows = mutableListOf<MutableList<Pair<Placeable, Int>>>()
        var currentRow = mutableListOf<Pair<Placeable, Int>>()
        var currentWidth = 0
        visible.forEach { placeable ->
            val nextWidth = if (currentWidth == 0) placeable.width else currentWidth + spacingPx + placeable.width
            if (nextWidth > constraints.maxWidth && currentWidth > 0) {
                rows += currentRow
                currentRow = mutableListOf()
                currentWidth = 0
            }
            // x is the start of the item within its row: 0 for the first, otherwise the previous
            // right edge plus the gap.
            val x = if (currentWidth == 0) 0 else currentWidth + spacingPx
            currentRow += placeable to x
            currentWidth = x + placeable.width
        }
        if (currentRow.isNotEmpty()) rows += currentRow

        // Each row is as tall as its tallest tag, and the rows with gaps between them are centred
        // as one block; startY is clamped at 0, so taller content starts at the top and is clipped
        // by the cell.
        val rowHeights = rows.map { row -> row.maxOf { it.first.height } }
        val contentHeight = rowHeights.sum() + spacingPx * (rowHeights.size - 1).coerceAtLeast(0)
        val startY = ((constraints.maxHeight - contentHeight) / 2).coerceAtLeast(0)
        layout(constraints.maxWidth, constraints.maxHeight) {
            var y = startY
            rows.forEachIndexed { index, row ->
                row.forEach { (placeable, x) ->
                    placeable.placeRelative(x, y)
                }
                y += rowHeights[index] + spacingPx
            }
        }
    }
}

@Composable
internal fun TangleTableSlotCell(
    cell: CellConfig,
    modifier: Modifier = Modifier,
    gap: Dp = TangleDesignSystem.spacing.dot,
    background: Color = SemanticColors.RowColors.defaultBackground,
    endPadding: Dp = TangleDesignSystem.spacing.medium,
    content: @Composable RowScope.() -> Unit,
) {
    // Alpha is applied after padding, so the fill and divider stay at full opacity while the
    // caller's children dim together. There is no showDivider parameter, so this cell always draws
    // both divider and fill.
    Row(
        modifier = modifier
            .cellModifier(cell, background)
            .padding(
                start = TangleDesignSystem.spacing.inset,
                top = TangleDesignSystem.spacing.small,
                end = endPadding,
                bottom = TangleDesignSystem.spacing.small,
            )
            .alpha(cell.contentAlpha),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

// Fixed row height with the cell's fill and a bottom divider; without the
// divider only the height and clipping are applied.
internal fun Modifier.cellModifier(
    config: CellConfig,
    background: Color = SemanticColors.RowColors.defaultBackground,
    showTrailingBorder: Boolean = true,
    borderColor: Color = SemanticColors.RowColors.dividerColor,
): Modifier {
    if (!showTrailingBorder) {
        return height(rowHeight).clipToBounds()
    }
    // Both flags give the emphasized background, active alone the active one, emphasized alone the
    // hover one; only when neither is set is the caller's background used.
    val fill = when {
        config.isActive && config.isEmphasized -> SemanticColors.RowColors.emphasizedBackground
        config.isActive -> SemanticColors.RowColors.activeBackground
        config.isEmphasized -> SemanticColors.RowColors.hoverBackground
        else -> background
    }
    return height(rowHeight)
        .clipToBounds()
        .background(fill)
        .drawBehind {
            // Active rows draw their divider in the chip border colour, whatever borderColor the
            // caller passed.
            val color = if (config.isActive) {
                SemanticColors.ChipColors.chipBorder
            } else {
                borderColor
            }
            val strokeWidth = BorderWidths.width1.toPx()
            // drawLine centres the stroke on y, so setting y one stroke width above the bottom
            // keeps the whole line inside the clipped bounds: a 2 px stroke on a 100 px cell sits
            // at 98 and covers 97 to 99.
            val y = size.height - strokeWidth
            drawLine(
                color = color,
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = strokeWidth,
            )
        }
}

/**
 * Disabled cells draw their content at 60% opacity; the fill and divider from cellModifier are not
 * dimmed, because each cell applies this alpha only to its content.
 */
private val CellConfig.contentAlpha: Float
    get() = if (isDisabled) 0.6f else 1f

/** A one-line label in a table cell's slot, in the text colour of an inactive cell. */
@Composable
fun CellLabel(text: String) =
    TangleTableOverflowText(text = text, style = TangleDesignSystem.typography.bodyStyle, color = CellConfig().textColor)

/**
 * Active cells get tone1 text and all others tone6, regardless of isEmphasized or isDisabled.
 */
private val CellConfig.textColor: Color
    get() = if (isActive) {
        DesignColors.DarkTheme.DarkPrimary.tone1
    } else {
        DesignColors.DarkTheme.DarkPrimary.tone6
    }
