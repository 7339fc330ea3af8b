/*
 * Renders inspector metadata as a rounded card of label and value rows, with every label in one
 * column of equal width. InspectorMeta adds horizontal padding and the card background.
 * InspectorMetaGrid runs a SubcomposeLayout that first measures each label as one line of text,
 * then composes every row with that shared label width and the width left over for the value, and
 * stacks the rows top to bottom. Each row merges its children into one accessibility node,
 * described by describe(). Values are drawn by InspectorItem kind: text, five stars, search links,
 * or a color swatch with its name.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.Dimens
import com.velnoro.p3.ui.designsystem.tokens.RowColors

import com.velnoro.p3.ui.designsystem.tokens.SpacingScale

@Composable
fun InspectorMeta(
    rows: List<InspectorMetaRow>,
    modifier: Modifier = Modifier,
) {
    val spacing = AppTheme.spacing
    // The horizontal inset comes from inspectorSpacingLocal when it holds a value, and falls back
    // to space24 when it holds null.
    val horizontal = inspectorSpacingLocal.current ?: spacing.space24
    val container =
        modifier
            .fillMaxWidth()
            .padding(horizontal = horizontal)

    Column(
        container,
        verticalArrangement = Arrangement.spacedBy(spacing.space0),
        horizontalAlignment = Alignment.Start,
    ) {
        InspectorMetaGrid(
            rows = rows,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(
                        color = DesignColors.ContrastTheme.ContrastPrimary.tone3,
                        shape = RoundedCornerShape(Dimens.large),
                    ).padding(spacing.space16),
        )
    }
}

/**
 * Lay out label + value rows with a fixed-width label column.
 */
@Composable
private fun InspectorMetaGrid(
    rows: List<InspectorMetaRow>,
    modifier: Modifier = Modifier,
) {
    val spacing = AppTheme.spacing
    val labelStyle = AppTheme.typography.body
    val textMeasurer = rememberTextMeasurer()

    // Subcomposition is needed because the row content takes the label width as an argument, and
    // that width is only known once the labels are measured at layout time.
    SubcomposeLayout(modifier) { constraints ->
        measureGrid(
            rows,
            spacing,
            textMeasurer,
            labelStyle,
            this@SubcomposeLayout,
            constraints,
        )
    }
}

/**
 * Splits the width between columns: with maxWidth 300 px, a widest label of 80 px and a 16 px gap,
 * valueWidth is 300 - 80 - 16 = 204 px. If the labels take up all the space, coerceAtLeast(0)
 * clamps the value width to 0.
 */
private fun measureGrid(
    rows: List<InspectorMetaRow>,
    spacing: SpacingScale,
    textMeasurer: TextMeasurer,
    labelStyle: TextStyle,
    subcomposeScope: SubcomposeMeasureScope,
    constraints: Constraints,
): MeasureResult {
    // The label column is as wide as the widest single-line label.
    val maxLabelWidth =
        rows.maxOfOrNull {
            // The labels are measured with softWrap off and one line, the same settings TangleText
            // uses in the row, so the measured width matches the drawn label. An empty list gives
            // a width of 0.
            textMeasurer.measure(it.label, style = labelStyle, softWrap = false, maxLines = 1).size.width
        }
            ?: 0
    val maxWidth = constraints.maxWidth
    val spacer = with(subcomposeScope) { spacing.space16.roundToPx() }
    val valueWidth = (maxWidth - maxLabelWidth - spacer).coerceAtLeast(0)

    // Slot keys use the row index, so a row is tied to its position, not its content. single()
    // expects InspectorMetaGridRow to emit exactly one root layout, which its single Row does.
    // Every row is measured at the full grid width.
    val placeables =
        rows.mapIndexed { i, row ->
            subcomposeScope
                .subcompose("row-$i") { InspectorMetaGridRow(row, maxLabelWidth, valueWidth) }
                .single()
                .measure(Constraints.fixedWidth(maxWidth))
        }
    val rowSpacing = with(subcomposeScope) { spacing.space8.roundToPx() }
    // Adds the gaps between rows only: three rows of 20, 24 and 20 px with 8 px spacing give 64 +
    // 16 = 80 px. For an empty list, coerceAtLeast stops the count of gaps from going to -1.
    val totalHeight = placeables.sumOf { it.height } + rowSpacing * (rows.size - 1).coerceAtLeast(0)
    return subcomposeScope.layout(maxWidth, totalHeight) {
        placeRows(placeables, rowSpacing)
    }
}

/**
 * Places each row below the previous one and advances y by the row height plus the spacing. The
 * advance after the last row is never used, so the placement matches totalHeight.
 */
private fun Placeable.PlacementScope.placeRows(
    placeables: List<Placeable>,
    rowSpacing: Int,
) {
    var y = 0
    placeables.forEach { placeable ->
        placeable.placeRelative(x = 0, y = y)
        y += placeable.height + rowSpacing
    }
}

@Composable
private fun InspectorMetaGridRow(
    row: InspectorMetaRow,
    labelWidth: Int,
    valueWidth: Int,
) {
    // The density converts the pixel widths from measureGrid back into dp for the width modifiers.
    val density = LocalDensity.current
    val spacing = AppTheme.spacing
    val labelColor = DesignColors.DarkTheme.DarkPrimary.tone6
    val labelStyle = AppTheme.typography.body
    // Merging the descendants makes a screen reader announce the label and the value as one item,
    // using the text from describe().
    val merged =
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { contentDescription = row.describe() }

    Row(
        merged,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The label gets the exact column width, so every value starts at the same x position in
        // every row.
        TangleText(
            text = row.label,
            style = labelStyle,
            color = labelColor,
            modifier = Modifier.width(with(density) { labelWidth.toDp() }),
            maxLines = 1,
            softWrap = false,
        )
        // This gap must stay equal to the spacer that measureGrid subtracts, otherwise the value
        // overflows or falls short of the row width.
        Spacer(Modifier.width(spacing.space16))
        InspectorMetaValueContent(
            item = row.value,
            modifier =
                Modifier.width(
                    with(density) { valueWidth.toDp() },
                ),
        )
    }
}

@Composable
private fun InspectorMetaValueContent(
    item: InspectorItem,
    modifier: Modifier = Modifier,
) {
    val typo = AppTheme.typography
    val spacing = AppTheme.spacing
    // The when covers every InspectorItem kind that describe() handles. Each branch applies the
    // modifier that sets the value width.
    when (item) {
        is InspectorItem.Text ->
            TangleText(
                text = item.text,
                style = typo.label,
                color = DesignColors.DarkTheme.DarkPrimary.tone1,
                modifier = modifier,
            )

        is InspectorItem.Rating ->
            InspectorMetaRating(rating = item.filledStars, modifier = modifier)

        is InspectorItem.SearchLinks ->
            InspectorSearchLinks(
                links = item.links,
                textStyle = typo.label,
                textColor = DesignColors.DarkTheme.DarkPrimary.tone1,
                modifier = modifier,
            )

        is InspectorItem.Color ->
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.spacedBy(spacing.space6),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An 8 dp circular swatch filled with the item's color, set before the color name.
                Box(
                    Modifier
                        .size(spacing.space8)
                        .clip(CircleShape)
                        .background(item.swatchColor),
                )
                // The name stays on one line. The enclosing Row carries the width constraint.
                TangleText(
                    text = item.name,
                    style = typo.label,
                    color = DesignColors.DarkTheme.DarkPrimary.tone1,
                    maxLines = 1,
                    softWrap = false,
                )
            }
    }
}

@Composable
private fun InspectorMetaRating(
    rating: Int,
    modifier: Modifier = Modifier,
) {
    val spacing = AppTheme.spacing
    // A FlowRow lets the stars wrap onto a new line when the value column is too narrow for all
    // five.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing.space1),
        verticalArrangement = Arrangement.spacedBy(spacing.space1),
    ) {
        RatingStars(rating)
    }
}

@Composable
private fun FlowRowScope.RatingStars(rating: Int) {
    // Always draws five stars and fills the first rating ones, after clamping the rating to 0..5.
    // A rating of 3 fills stars 0 to 2. A rating of 7 fills all five, and a negative rating fills
    // none.
    for (i in 0 until 5) {
        // The icons have no description of their own, because the merged row description already
        // states the count of filled stars.
        TangleIcon(
            icon = AppIcons.starFill,
            contentDescription = null,
            size = TangleIconSize.Icon16,
            tint =
                if (i < rating.coerceIn(0, 5)) {
                    RowColors.filledColor
                } else {
                    RowColors.emptyColor
                },
        )
    }
}

/** Full "label: value" phrasing for the value, for the merged accessibility description. */
private fun InspectorMetaRow.describe(): String =
    when (val item = value) {
        is InspectorItem.Text -> "$label: ${item.text}"
        is InspectorItem.Rating ->
            "$label: ${item.filledStars.coerceIn(0, 5)} out of 5 stars"

        is InspectorItem.SearchLinks -> "$label: ${item.links.joinToString(", ") { it.text }}"
        is InspectorItem.Color -> "$label: ${item.name}"
    }
