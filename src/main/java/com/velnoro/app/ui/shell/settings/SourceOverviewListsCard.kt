/*
 * Renders a bordered card that summarizes a source's lists, choosing between an empty message and
 * sectioned content from the SourceListsState it is given. For content, each present section
 * (playlists, tags) goes through one shared section composable that draws a heading, a count badge
 * and a top divider; absent sections are skipped. Playlist groups show at most ten collection tags
 * until expanded, and offer a show-more link through the group's callback. The expanded flag is
 * read from the group, not held here, and collection tags flow onto extra lines and pass taps to
 * an optional selection callback.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTag
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTagSize
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTagStatus
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.music.ui.designsystem.icons.AppIcons

/**
 * Picks the empty-state text from the syncing flag: true gives the "appears as they arrive"
 * wording, and false gives the plain "none yet" wording.
 */
fun sourceOverviewListsEmptyMessage(isSyncing: Boolean): String =
    if (isSyncing) "Syncing now. Lists will appear here as they arrive." else "No lists synced yet."

@Composable
fun SourceOverviewListsCard(
    state: SourceListsState,
    modifier: Modifier = Modifier,
) {
    // The empty and filled branches share this shape, outline colour and stroke, so the card frame
    // looks the same either way.
    val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
    val outline = DesignColors.AccentTheme.AccentPrimary.instance.tone2
    val border = TangleDesignSystem.strokes.thin

    when (state) {
        is SourceListsState.Empty -> {
            // The clip and the border use the same rounded shape, so the outline follows the
            // clipped corners exactly. The caller's modifier is applied first, so its size and
            // position come before the frame.
            SourceOverviewListsCardEmpty(
                message = state.message,
                modifier = modifier
                    .clip(shape)
                    .border(border, outline, shape),
            )
        }
        is SourceListsState.HasLists -> {
            // When both playlists and tags are null, this Column has no children and only the
            // framed outline is drawn.
            Column(
                modifier = modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .border(border, outline, shape),
            ) {
                // A null playlists section is left out entirely, which also drops its heading and
                // divider.
                state.playlists?.let { playlists ->
                    SourceOverviewListsCardSection(title = "Playlists", count = playlists.countLabel) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space16),
                        ) {
                            // Synced and read-only groups are each optional and are drawn in this
                            // order. A section can have a header with neither group under it.
                            playlists.synced?.let { synced ->
                                SourceOverviewListsCardCollectionGroup(synced)
                            }
                            playlists.readOnly?.let { readOnly ->
                                SourceOverviewListsCardReadOnlyGroup(
                                    group = readOnly,
                                    disclaimer = playlists.readOnlyDisclaimer,
                                )
                            }
                        }
                    }
                }
                // The tags section has no tag list. Its body is a second badge showing how many
                // entries are in tags.collections.collections, which sits beside the header's
                // countLabel.
                state.tags?.let { tags ->
                    SourceOverviewListsCardSection(title = "Tags", count = tags.countLabel) {
                        SourceOverviewListsCardCounter(count = tags.collections.collections.size.toString())
                    }
                }
            }
        }
    }
}

/**
 * Shared frame for every section: a full-width column with a header row (title plus count badge)
 * above the caller's content, with spacing between them.
 */
@Composable
private fun SourceOverviewListsCardSection(
    title: String,
    count: String,
    content: @Composable () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    val strokeWidth = TangleDesignSystem.strokes.thin
    val strokeColor = DesignColors.AccentTheme.AccentPrimary.instance.tone2

    // drawBehind comes before padding in the chain, so the divider spans the section's full width,
    // padding included, while the content is inset by space16.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                drawHorizontalLine(
                    width = strokeWidth,
                    color = strokeColor,
                )
            }
            .padding(spacing.space16),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
    ) {
        // mergeDescendants folds the title and the count into one node, so a screen reader
        // announces them together as a single heading.
        Row(
            modifier = Modifier
                // Mark the section header as an accessibility heading.
                .semantics(mergeDescendants = true) { heading() },
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TangleText(
                text = title,
                style = TangleDesignSystem.typography.titleSmall,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            )
            SourceOverviewListsCardCounter(
                count = count,
            )
        }
        content()
    }
}

/**
 * Small rounded badge for a count string. Padding is horizontal only, so its height comes from the
 * label text.
 */
@Composable
private fun SourceOverviewListsCardCounter(count: String) {
    val spacing = TangleDesignSystem.spacing
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(TangleDesignSystem.radii.small))
            .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone7)
            .padding(horizontal = spacing.space4),
        contentAlignment = Alignment.Center,
    ) {
        TangleText(
            text = count,
            style = TangleDesignSystem.typography.labelLarge,
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
        )
    }
}

/**
 * Row with an icon and a message. The message has weight 1, so it takes all the width the icon
 * leaves and wraps there. Top alignment keeps the icon level with the first line of text.
 */
@Composable
private fun SourceOverviewListsCardEmpty(
    message: String,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(spacing.space16),
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        verticalAlignment = Alignment.Top,
    ) {
        // A null contentDescription leaves the icon out of accessibility, so only the message is
        // read.
        TangleIcon(
            icon = AppIcons.magnifyingGlass,
            contentDescription = null,
            modifier = Modifier.size(SizeTokens.IconSizes.size20),
            tint = DesignColors.LightTheme.LightPrimary.instance.tone6,
        )
        TangleText(
            text = message,
            modifier = Modifier.weight(1f),
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone8,
            style = TangleDesignSystem.typography.bodyMedium,
        )
    }
}

/**
 * The collapsed limit is ten. For example, 14 collections collapsed gives 10 visible, a remainder
 * of 4 and a "Show 4 more" link, while the same group expanded gives a remainder of 0 and no link.
 */
@Composable
private fun SourceOverviewListsCardCollectionGroup(group: SourceOverviewListsCardCollectionRow) {
    val spacing = TangleDesignSystem.spacing
    // Only the first 10 collections are shown until the group is expanded.
    val visible = if (group.expanded) group.collections else group.collections.take(10)
    // visible is never longer than collections, so the coercion only guards the subtraction and
    // does not change the result.
    val remainder = (group.collections.size - visible.size).coerceAtLeast(0)

    Column(verticalArrangement = Arrangement.spacedBy(spacing.space8)) {
        SourceOverviewListsCardCollectionRow(
            collections = visible,
            onCollectionSelected = group.onCollectionSelected,
        )
        if (remainder > 0) {
            // onShowMore must be non-null whenever the link shows, which means a collapsed group
            // with more than ten collections. Otherwise checkNotNull throws IllegalStateException
            // during composition.
            TangleButton(
                text = "Show $remainder more",
                onClick = checkNotNull(group.onShowMore),
                size = TangleButtonSize.ExtraSmall,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Neutral,
            )
        }
    }
}

/**
 * Same truncation and show-more rule as the synced group, plus a fixed label above the tags and
 * the disclaimer text below them.
 */
@Composable
private fun SourceOverviewListsCardReadOnlyGroup(
    group: SourceOverviewListsCardCollectionRow,
    disclaimer: String,
) {
    val spacing = TangleDesignSystem.spacing
    val visible = if (group.expanded) group.collections else group.collections.take(10)
    val remainder = (group.collections.size - visible.size).coerceAtLeast(0)

    Column(verticalArrangement = Arrangement.spacedBy(spacing.space8)) {
        TangleText(
            text = "Read-only playlists",
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
            style = TangleDesignSystem.typography.labelSmall,
        )

        SourceOverviewListsCardCollectionRow(
            collections = visible,
            onCollectionSelected = group.onCollectionSelected,
        )

        if (remainder > 0) {
            // Same precondition as the synced group: a collapsed group with more than ten
            // collections needs a non-null onShowMore, or composition throws.
            TangleButton(
                text = "Show $remainder more",
                onClick = checkNotNull(group.onShowMore),
                size = TangleButtonSize.ExtraSmall,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Neutral,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(spacing.space4)) {
            // The disclaimer is split on line breaks, and blank lines are dropped. For example,
            // "A\n\nB" gives two text rows, A and B, spaced by space4.
            disclaimer
                .lineSequence()
                .filter { it.isNotBlank() }
                .forEach { line ->
                    TangleText(
                        text = line,
                        color = DesignColors.DarkTheme.DarkPrimary.instance.tone8,
                        style = TangleDesignSystem.typography.bodySmall,
                    )
                }
        }
    }
}

/**
 * Lays out tags left to right and wraps to new lines as width runs out, with space4 between tags
 * horizontally and between lines vertically.
 */
@Composable
private fun SourceOverviewListsCardCollectionRow(
    collections: List<SourceOverviewListsCardCollection>,
    onCollectionSelected: ((SourceOverviewListsCardCollection) -> Unit)?,
) {
    val spacing = TangleDesignSystem.spacing
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing.space4),
        verticalArrangement = Arrangement.spacedBy(spacing.space4),
    ) {
        // Each tag gets its own lambda that captures its collection, so a tap reports that
        // collection. If no callback is given, onClick is passed as null.
        collections.forEach { collection ->
            TangleCollectionTag(
                label = collection.label,
                source = collection.source,
                size = TangleCollectionTagSize.Small,
                status = TangleCollectionTagStatus.Normal,
                onClick = onCollectionSelected?.let { callback -> { callback(collection) } },
                semanticDescription = collection.contentDescription,
            )
        }
    }
}

// Draws a divider line along the top edge.
private fun DrawScope.drawHorizontalLine(
    width: Dp,
    color: Color,
) {
    // The line is centred at half the stroke width, so the whole stroke stays inside the top edge.
    // For example, a 2px stroke is drawn at y=1 and covers y 0 to 2 across the full draw width.
    val strokePx = width.toPx()
    drawLine(
        color = color,
        start = Offset(0f, strokePx / 2f),
        end = Offset(size.width, strokePx / 2f),
        strokeWidth = strokePx,
    )
}
