/*
 * Renders a demo of the design system's table cells as two sample rows, with two switches above
 * them that flip every cell between its normal and selected look and between real content and
 * loading skeletons. TableCellsGallery owns both flags as remembered state and passes them down,
 * together with one skeleton color, to the metadata row and the collections row. Each row keeps
 * its own interaction source, so hovering one row marks only that row's cells as hovered through
 * the CellConfig it builds. Each row's loading and loaded branches use matching column widths, so
 * toggling swaps content in place without shifting columns.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.Image
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.CellConfig
import com.velnoro.p3.ui.designsystem.components.CollectionTag
import com.velnoro.p3.ui.designsystem.components.TangleSwitch
import com.velnoro.p3.ui.designsystem.components.TangleTableCellAlignment
import com.velnoro.p3.ui.designsystem.components.TangleTableCollectionsCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingCollectionsCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingRatingCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingSourcesCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingTrackSummaryCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingValueCell
import com.velnoro.p3.ui.designsystem.components.TangleTableNumericCell
import com.velnoro.p3.ui.designsystem.components.TangleTableRatingCell
import com.velnoro.p3.ui.designsystem.components.TangleTableSourcesCell
import com.velnoro.p3.ui.designsystem.components.TangleTableTextCell
import com.velnoro.p3.ui.designsystem.components.TangleTableTrackSummaryCell
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.rememberTangleTableSkeletonColor
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import org.jetbrains.compose.resources.painterResource
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.track_artwork_placeholder

@Composable
fun TableCellsGallery() {
    // Both rows read this one flag, so they always show the same selection state; it lives only
    // while the gallery stays in composition and starts as false.
    var selected by remember { mutableStateOf(false) }
    // Chooses between the skeleton branch and the content branch in both rows at once.
    var loading by remember { mutableStateOf(false) }
    val spacing = TangleDesignSystem.spacing
    // Computed once here and passed to both rows so every skeleton shares the same color; the
    // argument is fixed at true, so neither switch changes it.
    val skeletonColor = rememberTangleTableSkeletonColor(true)

    // The test tag gives UI tests a handle on the gallery root.
    Column(
        modifier = Modifier.testTag("table-cells-gallery"),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space24),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The switch holds no state of its own: the lambda writes back into selected, and the
            // next recomposition feeds the new value in as checked.
            GalleryTableToggle(
                label = "Selected",
                checked = selected,
                onCheckedChange = { selected = it },
                testTag = "table-cells-gallery-selected",
            )
            GalleryTableToggle(
                label = "Loading",
                checked = loading,
                onCheckedChange = { loading = it },
                testTag = "table-cells-gallery-loading",
            )
        }

        // The rows get the flags as plain parameters and recompose when either one changes.
        GalleryMetadataTableRow(
            selected = selected,
            loading = loading,
            skeletonColor = skeletonColor,
        )
        GalleryCollectionsTableRow(
            selected = selected,
            loading = loading,
            skeletonColor = skeletonColor,
        )
    }
}

@Composable
private fun GalleryMetadataTableRow(
    selected: Boolean,
    loading: Boolean,
    skeletonColor: Color,
) {
    // Remembered so the Row's hoverable modifier and the collector below share one source across
    // recompositions; a fresh source on each pass would drop the hover state.
    val interactionSource = remember { MutableInteractionSource() }
    // Becomes true while the pointer is over the Row and triggers recomposition when it changes.
    val hovered by interactionSource.collectIsHoveredAsState()
    // Rebuilt on each recomposition and shared by all four loaded cells, so they highlight
    // together; with Selected on and the pointer over the row, every cell gets selected=true and
    // hovered=true.
    val cellConfig = CellConfig(selected = selected, hovered = hovered)

    Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4),
        horizontalAlignment = Alignment.Start,
    ) {
        GalleryCellSampleLabel(label = "Track and metadata")
        // Hover is tracked on the whole Row, so the pointer anywhere over it counts for every
        // cell.
        Row(
            modifier = Modifier.hoverable(interactionSource = interactionSource),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The loading cells take no CellConfig, so selection and hover have no effect while
            // skeletons show.
            if (loading) {
                // Skeleton widths match the loaded cells in order, 240, 160, 80 and 112 dp, which
                // is 592 dp in both states.
                TangleTableLoadingTrackSummaryCell(
                    skeletonColor = skeletonColor,
                    modifier = Modifier.width(240.dp),
                    artworkContent = { GalleryArtwork(modifier = it) },
                )
                TangleTableLoadingValueCell(
                    skeletonColor = skeletonColor,
                    modifier = Modifier.width(160.dp),
                )
                // End alignment mirrors the numeric cell it stands in for, so the placeholder sits
                // on the same side as the value.
                TangleTableLoadingValueCell(
                    skeletonColor = skeletonColor,
                    modifier = Modifier.width(80.dp),
                    alignment = TangleTableCellAlignment.End,
                )
                TangleTableLoadingRatingCell(
                    skeletonColor = skeletonColor,
                    modifier = Modifier.width(112.dp),
                )
            } else {
                // The image slot receives a modifier from the cell and hands it to GalleryArtwork,
                // so the cell decides the artwork's size and shape.
                TangleTableTrackSummaryCell(
                    title = "Around the World",
                    subtitle = "Daft Punk",
                    cell = cellConfig,
                    modifier = Modifier.width(240.dp),
                    image = { GalleryArtwork(modifier = it) },
                )
                TangleTableTextCell(
                    text = "Daft Punk",
                    cell = cellConfig,
                    modifier = Modifier.width(160.dp),
                )
                // The value is passed as preformatted text and aligned to the end of its 80 dp
                // column.
                TangleTableNumericCell(
                    text = "120.00",
                    cell = cellConfig,
                    modifier = Modifier.width(80.dp),
                    alignment = TangleTableCellAlignment.End,
                )
                // The rating is a whole number; 4 is the sample value.
                TangleTableRatingCell(
                    rating = 4,
                    cell = cellConfig,
                    modifier = Modifier.width(112.dp),
                )
            }
        }
    }
}

@Composable
private fun GalleryCollectionsTableRow(
    selected: Boolean,
    loading: Boolean,
    skeletonColor: Color,
) {
    // Same pattern as the metadata row, but with its own source, so hovering this row does not
    // highlight the other.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val cellConfig = CellConfig(selected = selected, hovered = hovered)

    Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4),
        horizontalAlignment = Alignment.Start,
    ) {
        GalleryCellSampleLabel(label = "Collections and sources")
        Row(
            modifier = Modifier.hoverable(interactionSource = interactionSource),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Widths again match the loaded branch: 280, 112, 120 and 64 dp, which is 576 dp.
            if (loading) {
                TangleTableLoadingCollectionsCell(
                    skeletonColor = skeletonColor,
                    modifier = Modifier.width(280.dp),
                )
                TangleTableLoadingSourcesCell(
                    skeletonColor = skeletonColor,
                    modifier = Modifier.width(112.dp),
                )
                TangleTableLoadingValueCell(
                    skeletonColor = skeletonColor,
                    modifier = Modifier.width(120.dp),
                )
                // Start alignment matches the numeric cell below, which here is start-aligned,
                // unlike the numeric cell in the metadata row.
                TangleTableLoadingValueCell(
                    skeletonColor = skeletonColor,
                    modifier = Modifier.width(64.dp),
                    alignment = TangleTableCellAlignment.Start,
                )
            } else {
                // Five tags, each pairing a label with a different source kind, fill a 280 dp
                // cell.
                TangleTableCollectionsCell(
                    tags = listOf(
                        CollectionTag(
                            label = "Warm-up",
                            source = SourceKind.Spotify,
                        ),
                        CollectionTag(
                            label = "Peak time",
                            source = SourceKind.Rekordbox,
                        ),
                        CollectionTag(
                            label = "To review",
                            source = SourceKind.Soundcloud,
                        ),
                        CollectionTag(
                            label = "Friday set",
                            source = SourceKind.Tidal,
                        ),
                        CollectionTag(
                            label = "Reference",
                            source = SourceKind.Bandcamp,
                        ),
                    ),
                    cell = cellConfig,
                    modifier = Modifier.width(280.dp),
                )
                // Seven source kinds go into a 112 dp cell, the same width as the rating cell in
                // the row above.
                TangleTableSourcesCell(
                    sources = listOf(
                        SourceKind.Spotify,
                        SourceKind.Soundcloud,
                        SourceKind.Files,
                        SourceKind.Rekordbox,
                        SourceKind.Bandcamp,
                        SourceKind.YouTube,
                        SourceKind.Discogs,
                    ),
                    cell = cellConfig,
                    modifier = Modifier.width(112.dp),
                )
                // The explicit color replaces the cell's default text color with the error status
                // color.
                TangleTableTextCell(
                    text = "Red",
                    cell = cellConfig,
                    modifier = Modifier.width(120.dp),
                    color = DesignColors.Text.Status.error,
                )
                // Start alignment keeps this short value flush with the left edge of its 64 dp
                // column.
                TangleTableNumericCell(
                    text = "F#",
                    cell = cellConfig,
                    modifier = Modifier.width(64.dp),
                    alignment = TangleTableCellAlignment.Start,
                )
            }
        }
    }
}

/**
 * Labelled switch with no state of its own; the caller owns checked and receives every change
 * through onCheckedChange.
 */
@Composable
private fun GalleryTableToggle(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    testTag: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleText(
            text = label,
            style = TangleDesignSystem.typography.labelStyle,
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
        )
        // The caller's test tag is forwarded so tests can target each switch separately.
        TangleSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            testTag = testTag,
        )
    }
}

/**
 * Loads the placeholder drawable from generated resources; Crop fills whatever bounds the passed
 * modifier gives, cutting off overflow instead of leaving empty bands, and the null content
 * description marks the image as decorative.
 */
@Composable
private fun GalleryArtwork(modifier: Modifier) {
    Image(
        painter = painterResource(Res.drawable.track_artwork_placeholder),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier,
    )
}

/**
 * Heading above each sample row; it shares the toggles' color tone but uses the caption style
 * instead of the label style.
 */
@Composable
private fun GalleryCellSampleLabel(label: String) {
    TangleText(
        text = label,
        style = TangleDesignSystem.typography.caption,
        color = DesignColors.DarkTheme.DarkPrimary.tone4,
    )
}
