package com.velnoro.p3.ui.shell.search

import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.p3.platform.search.SearchResult
import com.velnoro.p3.ui.designsystem.components.CellConfig
import com.velnoro.p3.ui.designsystem.components.TangleTableCells
import com.velnoro.p3.ui.designsystem.tokens.BorderWidths
import com.velnoro.p3.ui.designsystem.tokens.ColorTokens
import com.velnoro.p3.ui.screens.preview.SearchMatchSources
import com.velnoro.app.ui.shell.library.TrackListHelpers
import com.velnoro.p3.ui.designsystem.TangleDesignSystem

/**
 * One row of the search-everywhere list: title/artist with cover overlay, album with year, up to
 * three source badges, and an actions cell. Fields missing on the result fall back to its matches,
 * then to "—".
 */
@Composable
private fun SearchEverywhereResultRow(
    result: SearchResult,
    isSelected: Boolean,
    onPlay: () -> Unit,
    onOpen: () -> Unit,
    onMatchClick: (SearchMatch) -> Unit,
    isPlaying: Boolean,
    onBoundsChanged: (IntRect) -> Unit,
    showBorder: Boolean,
) {
    val moreAnchorBounds = remember { mutableStateOf<IntRect?>(null) }
    val density = LocalDensity.current
    val spacing = TangleDesignSystem.getSpacing()
    val borderWidthPx = with(density) { spacing.one.toPx() }

    // Prefer the result's own metadata; fall back to the first match that carries the field.
    val title = result.match.title
        ?: result.matches.values.firstNotNullOfOrNull { it.info?.title }
        ?: "—"
    // Two ifBlank steps: an empty artist list joins to "", so the matches are tried next; if they
    // also give nothing, "—" is shown rather than a blank cell.
    val artist = result.match.artists.joinToString(", ").ifBlank {
        result.matches.values.firstNotNullOfOrNull { it.info?.artist }
            ?: ""
    }.ifBlank { "—" }
    val album = result.match.album
        ?: result.matches.values.firstNotNullOfOrNull { it.info?.album }
        ?: "—"
    // Keeps only the first four characters, e.g. "2019-03-08" gives "2019"; a missing date gives
    // "" so the album cell has no secondary text.
    val year = result.match.releaseDate?.take(4).orEmpty()
    // Unlike the text fields there is no final placeholder, so coverRef stays null when neither
    // the result nor any match yields one.
    val coverRef = result.match.albumCoverUrl
        ?: result.matches.values.firstNotNullOfOrNull { matchToText(it) }
    val hoverSource = remember { MutableInteractionSource() }
    val isHovered by hoverSource.collectIsHoveredAsState()
    // The play affordance is offered only when a playable source can be picked for this result.
    val hasPlayable = SearchMatchSources.bestSource(result) != null

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (showBorder) {
                    // The selection border is added on top of the hairline drawn below, not in
                    // place of it.
                    Modifier.border(BorderWidths.selected, ColorTokens.Selection.border)
                } else {
                    Modifier
                },
            )
            .hoverable(hoverSource)
            .drawWithContent {
                // The hairline stroke is one spacing unit converted to pixels through the current
                // density.
                drawHairlineBorder(
                    strokePx = borderWidthPx,
                    drawScope = this,
                )
            }
            .testTag("search-everywhere-result-row"),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TangleTableCells.titleArtist(
                title,
                artist,
                CellConfig(),
                TangleDesignSystem.getSizes().cellPadding,
                Modifier.weight(0.48f),
                Color.Transparent,
                true,
            ) { modifier ->
                ResultRowOverlay(
                    coverRef = coverRef,
                    isHovered = isHovered,
                    hasPlayable = hasPlayable,
                    isPlaying = isPlaying,
                    title = title,
                    onPlay = onPlay,
                    onOpen = onOpen,
                    modifier = modifier,
                )
            }
            AlbumCellText(
                text = album,
                secondary = year,
                modifier = Modifier.weight(0.24f),
            )
            // Sorting by name before take(3) keeps the same three badges across recompositions
            // whatever the map order; further sources get no badge.
            TangleTableCells.sources(
                sources = result.matches.keys
                    .sortedBy { it.name }
                    .take(3)
                    .map { TrackListHelpers.sourceBadge(it) },
                config = CellConfig(),
                modifier = Modifier.width(matchWidth),
                buildCards = remember(result, onMatchClick) {
                    // Cards are rebuilt only when the result or the click handler changes.
                    SearchMatchSources.buildCards(result, onMatchClick)
                },
                background = Color.Transparent,
            )
            TangleTableCells.cell(
                CellConfig(),
                Modifier.width(actionsWidth),
                TangleDesignSystem.getSizes().cellSpacing,
                Color.Transparent,
                TangleDesignSystem.getSizes().cellPadding,
            ) {
                ResultRowActions(
                    isSelected = isSelected,
                    onBoundsChanged = onBoundsChanged,
                    moreAnchorBounds = moreAnchorBounds,
                )
            }
        }
    }
}

/**
 * Fixed widths keep these columns aligned across rows, while the weighted cells share the
 * remaining space.
 */
private val matchWidth = 88.dp
private val actionsWidth = 88.dp
