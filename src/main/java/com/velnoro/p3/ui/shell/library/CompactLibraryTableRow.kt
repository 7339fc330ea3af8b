/*
 * Renders one track row of the compact library table: a shaped box with an optional selection
 * check, album art with collection chips, and optional type, time and duration columns. The chip
 * area uses a SubcomposeLayout that measures chips in order through layoutChips and places only
 * the leading chips that fit in one line. Next to the chips, an add button records its window
 * position whenever it is laid out. On click it either toggles a local menu or runs the first
 * available direct action. The menu flag and the anchor are remembered, so they persist across
 * recompositions of the same row.
 */
package com.velnoro.p3.ui.shell.library

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.velnoro.app.R
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.compactHitArea
import com.velnoro.p3.ui.designsystem.modifiers.tangleIconClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactCollectionChip
import com.velnoro.player.ui.shell.compact.CompactSelectionCheck

/**
 * Size of the box around the add-collection icon.
 */
private val IconSize = 24.dp

/**
 * Compact library track row.
 */
@Composable
fun CompactLibraryTableRow(
    row: LibraryTrackRowModel,
    selected: Boolean,
    showCheckbox: Boolean,
    rowLeadingWidthPx: Long?,
    durationColumnWidthDp: List<*>,
    showDuration: Boolean,
    showTypeColumn: Boolean,
    showProductColumn: Boolean,
    showTimeColumn: Boolean,
    onPlayTrack: () -> Unit,
    onToggleSelection: () -> Unit,
    onPlayCollection: (IntOffset) -> Unit,
    onOpenCollection: (IntOffset) -> Unit,
    onShowRightDetails: (IntOffset) -> Unit,
    onOpenAlbumDetail: (LibraryCollectionItem) -> Unit,
    onAddCollection: () -> Unit,
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
) {
    // The tokens are read once and split into groups for the modifiers below; the column texts
    // call getThemeTokens again for their secondary text colour.
    val tokens = getThemeTokens()
    val spacing = tokens.spacing
    val sizes = tokens.sizes
    val shapes = tokens.shapes
    val colors = tokens.colors

    // Only a selected row gets the strong selection background; any other row is transparent.
    val backgroundColor = when {
        selected -> colors.playerSelectionBackgroundStrong
        else -> Color.Transparent
    }

    // Clip comes before background, so the highlight follows the menuItem shape, and
    // contentModifier is applied inside that clipped, coloured box. The test tag embeds rowKey, so
    // a row with key 42 is tagged "library-row-42", and the semantics mirror the selected flag.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(sizes.trackRowHeightLibrary)
            .clip(shapes.menuItem)
            .background(backgroundColor)
            .then(contentModifier)
            .testTag("library-row-${row.rowKey}")
            .semantics { this.selected = selected },
        contentAlignment = Alignment.CenterStart,
    ) {
        // There are three horizontal parts: the animated check, the art-and-chips group, and the
        // trailing columns, separated by space12.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = spacing.space8, // ignore: no_hardcoded_spacing
                    vertical = 0.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        ) {
            // Checkbox when in selection mode
            AnimatedVisibility(visible = showCheckbox) {
                // The check animates in and out as showCheckbox changes; its end padding is added
                // on top of the Row's own space12 gap.
                CompactSelectionCheck(
                    selected = selected,
                    modifier = Modifier
                        .padding(end = spacing.space12)
                        .testTag("library-row-checkbox-${row.rowKey}"),
                )
            }

            // Weight 1f takes the free width, sharing it equally with the trailing group only when
            // that group is also weighted.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacing.space12),
            ) {
                // The row's own artworkTarget is preferred. Only when it is null and the row has
                // an image is a target built from the row's artist and album fields plus the
                // image's slug, title, product and follow state. With neither, the target is null.
                CompactAlbumArtCell(
                    artUrl = row.albumArtUrl,
                    side = sizes.albumArt36,
                    target = row.artworkTarget ?: row.image?.let { image ->
                        CompactArtworkTarget(
                            source = CompactPlaybackSource(
                                artistId = row.artistId,
                                artistName = row.artistName,
                                albumId = row.albumId,
                                albumTitle = row.albumTitle,
                                imageSlug = image.slug,
                                imageTitle = image.title,
                            ),
                            displayTitle = row.albumTitle,
                            artUrl = row.albumArtUrl,
                            canonicalAlbumId = row.albumId,
                            collection = image.slug,
                            productId = image.productId,
                            productName = image.productName,
                            isFollowed = image.isFollowed,
                        )
                    },
                    contentDescription = row.title,
                    coverColors = row.coverColors,
                    placeholderStyle = AlbumArtPlaceholderStyle.Legacy,
                    onPlay = onPlayTrack,
                )
                // This area is weighted inside its group, so the chips get the width the art cell
                // leaves, minus the horizontal padding.
                CompactRowCollections(
                    collections = row.collectionItems,
                    extraCollections = row.additionalCollections,
                    onPlayCollection = onPlayCollection,
                    onOpenCollection = onOpenCollection,
                    onShowRightDetails = onShowRightDetails,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = spacing.space4),
                )
            }

            // When rowLeadingWidthPx is set, it is truncated to Int and converted to dp with the
            // current density, giving a fixed width: 264 px at density 2 becomes 132 dp. When it
            // is null, the group takes weight 1f and splits the free width with the art group.
            Row(
                modifier = Modifier
                    .then(
                        rowLeadingWidthPx?.let {
                            Modifier.width(with(LocalDensity.current) { it.toInt().toDp() })
                        } ?: Modifier
                            .weight(1f),
                    )
                    .fillMaxHeight(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacing.space16),
            ) {
                // Type column
                if (showTypeColumn) {
                    // The type label gets a fixed 88 dp slot and one line, so rows with different
                    // labels keep the following columns aligned.
                    Box(
                        modifier = Modifier.width(88.dp), // ignore: no_hardcoded_spacing
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        BodyText(
                            text = row.typeLabel,
                            size = Typography.Size.xxsmall,
                            weight = Typography.Weight.regular,
                            color = getThemeTokens().colors.textSecondary,
                            maxLines = 1,
                        )
                    }
                }

                // Time column
                if (showTimeColumn) {
                    // updatedAt is shown as given, in a fixed-width slot, so the time values line
                    // up from row to row.
                    BodyText(
                        text = row.updatedAt,
                        size = Typography.Size.xxsmall,
                        weight = Typography.Weight.regular,
                        color = getThemeTokens().colors.textSecondary,
                        maxLines = 1,
                        modifier = Modifier.width(TABLE_TIME_COLUMN_WIDTH),
                    )
                }

                // Duration column
                if (showDuration) {
                    // The duration text comes from formatDuration applied to durationSecs, in a
                    // fixed-width slot.
                    BodyText(
                        text = formatDuration(row.durationSecs),
                        size = Typography.Size.xxsmall,
                        weight = Typography.Weight.regular,
                        color = getThemeTokens().colors.textSecondary,
                        maxLines = 1,
                        modifier = Modifier.width(TABLE_DURATION_WIDTH),
                    )
                }
            }
        }
    }
}

/**
 * Collection chips of a row followed by an add button that either runs the
 * single available action or opens a menu with both choices.
 */
@Composable
private fun CompactRowCollections(
    collections: List<LibraryCollectionItem>,
    extraCollections: List<LibraryCollectionItem>,
    onPlayCollection: ((IntOffset) -> Unit)?,
    onOpenCollection: ((IntOffset) -> Unit)?,
    onShowRightDetails: ((IntOffset) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The anchor holds the add button's last window position for offsets passed to callbacks;
    // menuExpanded belongs to this row only.
    val anchor = remember { CompactMenuAnchor() }
    var menuExpanded by remember { mutableStateOf(false) }
    // The label is resolved here because stringResource is composable and cannot be called inside
    // the non-composable semantics block below.
    val addLabel = stringResource(R.string.library_add_to_collection)
    val chipSpacing = 8.dp // ignore: no_hardcoded_spacing

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With fill = false, the chip area may be narrower than its weighted share, so the add
        // button sits right after the last visible chip rather than at the far end.
        CompactRowChipsLayout(
            chipCount = collections.size,
            spacing = chipSpacing,
            modifier = Modifier.weight(1f, fill = false),
        ) { index ->
            val item = collections[index]
            // Each chip receives the label, the extra sources and the highlight flag of its
            // collection item.
            CompactCollectionChip(item.label, item.extraSources, highlighted = item.highlighted)
        }

        // Recording the position on every layout means the click handler reads the button's
        // current window offset, not a stale one.
        Box(
            modifier = Modifier
                .onGloballyPositioned { coordinates ->
                    anchor.updatePosition(coordinates.positionInWindow())
                }
                .tangleIconClickable(
                    role = null,
                    onClick = {
                        val offset = anchor.intOffset()
                        // With two choices the menu opens; otherwise a direct action runs.
                        if (onOpenCollection != null && onShowRightDetails != null) {
                            // The menu toggles, so a second click closes it.
                            // CompactLibraryTableRow passes non-null lambdas for all three
                            // actions, so from there a click always takes this branch.
                            menuExpanded = !menuExpanded
                        } else if (onPlayCollection != null) {
                            // The direct actions are reached only when the menu needs are unmet;
                            // play has priority over open, and open over details.
                            onPlayCollection(offset)
                        } else if (onOpenCollection != null) {
                            onOpenCollection(offset)
                        } else if (onShowRightDetails != null) {
                            onShowRightDetails(offset)
                        }
                    },
                )
                .compactHitArea()
                .semantics {
                    contentDescription = addLabel
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            // The icon sits in a fixed 24 dp box, and the hit area comes from compactHitArea on
            // the outer box.
            Box(
                modifier = Modifier.size(IconSize),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no description of its own because the outer box's semantics carry
                // the add label and the button role.
                TangleIcon(
                    AppIcons.Plus,
                    null,
                    size = TangleIconSize.Icon16,
                    tint = DesignColors.Palette.defaults.iconSecondary,
                )
            }
        }

        // The non-null check is repeated here for rendering and smart-casts the parameters for the
        // lambdas. Each menu action closes the menu first, then passes the anchor offset read at
        // selection time.
        if (menuExpanded && onOpenCollection != null && onShowRightDetails != null) {
            CompactCollectionMenu(
                onDismissRequest = { menuExpanded = false },
                onOpenCollection = {
                    menuExpanded = false
                    onOpenCollection(anchor.intOffset())
                },
                onShowRightDetails = {
                    menuExpanded = false
                    onShowRightDetails(anchor.intOffset())
                },
            )
        }
    }
}

/**
 * Places as many chips as fit in one line, vertically centred.
 */
@Composable
private fun CompactRowChipsLayout(
    chipCount: Int,
    spacing: Dp,
    modifier: Modifier = Modifier,
    chip: @Composable (Int) -> Unit,
) {
    // Subcomposition lets chips be measured before deciding which of them to place.
    SubcomposeLayout(modifier = modifier) { constraints ->
        val spacingPx = spacing.roundToPx()
        // Widths come from measureSlotWidth under ChipSlot.Chip keys. The result is the leading
        // chips that fit in constraints.maxWidth.
        val entries = layoutChips(
            chipCount = chipCount,
            totalWidth = constraints.maxWidth,
            spacingPx = spacingPx,
        ) { index ->
            measureSlotWidth(constraints, ChipSlot.Chip(index)) { chip(index) }
        }

        // Each visible entry is composed again under its entry key and measured with minWidth 0,
        // so the chip keeps its natural width.
        val placeables = entries.flatMap { entry ->
            subcompose(entry) { chip(entry.index) }.map { it.measure(constraints.copy(minWidth = 0)) }
        }

        // The content width is the chip widths plus the gaps between them: widths 40 and 60 with
        // spacing 8 give 108. With no chips, size - 1 is -1, and the negative result is coerced to
        // 0.
        val contentWidth = (placeables.sumOf { it.width } + spacingPx * (placeables.size - 1)).coerceAtLeast(0)
        // The height is the tallest chip, or 0 with no chips, clamped into the incoming height
        // constraints.
        val height = (placeables.maxOfOrNull { it.height } ?: 0)
            .coerceIn(constraints.minHeight, constraints.maxHeight)

        // The reported width is clamped into the constraints; chips are still placed from x = 0.
        layout(contentWidth.coerceIn(constraints.minWidth, constraints.maxWidth), height) {
            // x advances by each width plus the spacing, so chips of width 40 and 60 with spacing
            // 8 start at 0 and 48. (height - h) / 2 centres each chip vertically.
            var x = 0
            placeables.forEach { placeable ->
                placeable.placeRelative(x, (height - placeable.height) / 2)
                x += placeable.width + spacingPx
            }
        }
    }
}

/**
 * The slot content is measured with minWidth 0, and the widest placeable is returned; this is 0 if
 * the slot emits nothing.
 */
private fun SubcomposeMeasureScope.measureSlotWidth(
    constraints: Constraints,
    slot: ChipSlot,
    content: @Composable () -> Unit,
): Int = subcompose(slot, content).maxOfOrNull { it.measure(constraints.copy(minWidth = 0)).width } ?: 0

/**
 * This is greedy and prefix-only: it stops at the first chip that does not fit. With totalWidth
 * 100, spacing 8 and widths 40, 60, 10, the second chip needs 108 and ends the loop, so the
 * 10-wide chip is never considered and one entry returns.
 */
private fun layoutChips(
    chipCount: Int,
    totalWidth: Int,
    spacingPx: Int,
    measureWidth: (Int) -> Int,
): List<ChipLayoutEntry> {
    // usedWidth is the width of the accepted chips including the gaps between them.
    var usedWidth = 0
    val visible = mutableListOf<ChipLayoutEntry>()

    for (index in 0 until chipCount) {
        val width = measureWidth(index)
        // The first chip needs no leading gap; each later one needs spacingPx before it.
        val required = if (visible.isEmpty()) width else usedWidth + spacingPx + width
        // If even the first chip is wider than totalWidth, or chipCount is 0, the result is empty.
        if (required > totalWidth) break
        visible.add(ChipLayoutEntry(index, width))
        usedWidth = required
    }

    return visible
}
