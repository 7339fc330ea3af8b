package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SemanticColors

/*
 * Components under the names, and with the parameters, that their other callers use.
 */

@Composable
fun AppText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TangleDesignSystem.typography.body,
    color: Color = DesignColors.darkPrimaryTone1,
) = TangleText(text = text, modifier = modifier, style = style, color = color)

@Composable
fun DesignText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TangleDesignSystem.typography.body,
    color: Color = DesignColors.darkPrimaryTone1,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) = TangleText(text = text, modifier = modifier, style = style, color = color, maxLines = maxLines, overflow = overflow)

@Composable
fun DesignSystemText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TangleDesignSystem.typography.body,
    color: Color = DesignColors.darkPrimaryTone1,
    maxLines: Int = Int.MAX_VALUE,
) = TangleText(text = text, modifier = modifier, style = style, color = color, maxLines = maxLines)

/** Text in a style from the typography scale, given as [typography]. */
@Composable
fun TangleTypographyText(
    text: String,
    typography: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) = TangleText(text = text, modifier = modifier, style = typography, color = color)

/** A section's small heading. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) =
    TangleText(text = text, modifier = modifier, style = TangleDesignSystem.typography.sectionLabel, color = DesignColors.Text.Neutral.tertiary)

@Composable
fun DesignSystemIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = DesignColors.LightTheme.LightPrimary.tone1,
) = TangleIcon(imageVector = imageVector, contentDescription = contentDescription, modifier = modifier, tint = tint)

@Composable
fun AppRadio(selected: Boolean, onClick: (() -> Unit)?, modifier: Modifier = Modifier) =
    TangleRadio(selected = selected, onClick = onClick, modifier = modifier)

@Composable
fun TangleRadioButton(selected: Boolean, onClick: (() -> Unit)?, modifier: Modifier = Modifier) =
    TangleRadio(selected = selected, onClick = onClick, modifier = modifier)

@Composable
fun RadioCard(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    testTag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) = TangleRadioCard(selected = selected, onClick = onClick, modifier = modifier, tag = testTag, content = content)

/** A radio card with a title, given as [title] or [label], and an optional description. */
@Composable
fun RadioCardWithText(
    selected: Boolean,
    onClick: () -> Unit,
    title: String? = null,
    description: String? = null,
    modifier: Modifier = Modifier,
    testTag: String? = null,
    label: String? = null,
) = TangleRadioCard(
    label = title ?: label.orEmpty(),
    selected = selected,
    onClick = onClick,
    modifier = modifier,
    description = description,
    tag = testTag,
)

/** [TangleListGroup] under the name other callers use. */
@Composable
fun tangleListGroup(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    TangleListGroup(modifier = modifier, content = content)

/** [TangleInputGroup] under the name another caller uses. */
@Composable
fun TangleGroup(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    TangleInputGroup(modifier = modifier, content = content)

/** [TangleBareDialog] under the name another caller uses, in the dialog's own colour. */
@Composable
fun tangleBareDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    preferredSize: androidx.compose.ui.unit.DpSize = androidx.compose.ui.unit.DpSize.Unspecified,
    appearance: TangleButtonAppearance = TangleButtonAppearance.Ghost,
    content: @Composable () -> Unit,
) = TangleBareDialog(
    onDismiss = onDismiss,
    color = com.velnoro.p3.ui.designsystem.tokens.TangleDialogDefaults.Roles.dialogTokens().surface,
    modifier = modifier,
    appearance = appearance,
    preferredSize = preferredSize,
    content = content,
)

/** The height of a table row, under the names its callers use. */
val TangleTableRowHeight: Dp get() = rowHeight
val TableRowHeight: Dp get() = rowHeight

/** The table cells under the names and argument orders that other callers use. */
object TangleTableCells {
    val RowHeight: Dp get() = rowHeight
    val ROW_HEIGHT: Dp get() = rowHeight

    @JvmName("rowHeight")
    fun getRowHeight(): Dp = rowHeight

    @Composable
    fun cell(
        config: CellConfig,
        modifier: Modifier = Modifier,
        gap: Dp = TangleDesignSystem.spacing.dot,
        background: Color = SemanticColors.RowColors.defaultBackground,
        endPadding: Dp = TangleDesignSystem.spacing.medium,
        content: @Composable RowScope.() -> Unit,
    ) = TangleTableSlotCell(config, modifier, gap, background, endPadding, content)

    /** A slot cell whose content keeps [verticalPadding] above and below. */
    @Composable
    fun tangleTableSlotCell(
        config: CellConfig,
        modifier: Modifier = Modifier,
        contentPadding: Dp = TangleDesignSystem.spacing.medium,
        backgroundColor: Color = SemanticColors.RowColors.defaultBackground,
        verticalPadding: Dp = 0.dp,
        content: @Composable RowScope.() -> Unit,
    ) = TangleTableSlotCell(config, modifier, background = backgroundColor, endPadding = contentPadding) {
        Row(Modifier.padding(vertical = verticalPadding), verticalAlignment = Alignment.CenterVertically, content = content)
    }

    @Composable
    fun titleArtist(
        title: String,
        artist: String,
        config: CellConfig,
        startPadding: Dp = TangleDesignSystem.spacing.inset,
        modifier: Modifier = Modifier,
        background: Color = SemanticColors.RowColors.defaultBackground,
        tooltipEnabled: Boolean = false,
        image: @Composable (Modifier) -> Unit,
    ) = TangleTableTrackSummaryCell(title, artist, config, startPadding, modifier, background, tooltipEnabled, image = image)

    @Composable
    fun sources(
        sources: List<SourceKind>,
        config: CellConfig,
        modifier: Modifier = Modifier,
        buildCards: Map<SourceKind, TangleTableSourceAction> = emptyMap(),
        background: Color = SemanticColors.RowColors.defaultBackground,
    ) = TangleTableSourcesCell(sources, config, modifier, buildCards, background)
}

/** [TangleTableChevronCell] under the names other callers use. */
@Composable
fun ChevronCell(
    expanded: Boolean,
    clickable: Boolean,
    cell: CellConfig,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    showDivider: Boolean = true,
) = TangleTableChevronCell(expanded, clickable, cell, onClick, modifier, showDivider)

@Composable
fun ExpandToggle(
    expanded: Boolean,
    clickable: Boolean,
    state: ExpandToggleState,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    showDivider: Boolean = true,
) = TangleTableChevronCell(expanded, clickable, state, onClick, modifier, showDivider)

typealias ExpandToggleState = CellConfig

/** [TangleTableTrackSummaryCell] under the name another caller uses. */
@Composable
fun TangleTableTitleCell(
    title: String,
    subtitle: String,
    cell: CellConfig,
    modifier: Modifier = Modifier,
    image: @Composable (Modifier) -> Unit,
) = TangleTableTrackSummaryCell(title, subtitle, cell, modifier = modifier, image = image)

/** A source's label and click in a table's sources cell, under the names other callers use. */
typealias SourceBadge = TangleTableSourceAction
typealias TangleTableActionItem = TangleTableSourceAction

/** [TangleCard] under the name and parameter names another caller uses. */
@Composable
fun TangleCardView(card: TangleCardData, onAction: () -> Unit, modifier: Modifier = Modifier) =
    TangleCard(data = card, onClick = onAction, modifier = modifier)

/** [TangleProgressBar] under the name another caller uses; [shimmer] while the amount is not known. */
@Composable
fun TangleLinearProgress(modifier: Modifier = Modifier, progress: Float = 1f, shimmer: Boolean = false) =
    TangleProgressBar(modifier = modifier, progress = progress, showShimmer = shimmer)

/** A dialog's title row as [TangleDialogHeader], under the name another caller uses. */
fun TangleDialogTitle(text: String, showCloseButton: Boolean = false): TangleDialogHeader =
    TangleDialogHeader(title = text, showDismissControl = showCloseButton)

/** A dialog's confirm and dismiss buttons as [TangleDialogFooter], under the names another caller uses. */
fun TangleDialogActions(
    confirmLabel: String,
    onConfirm: () -> Unit,
    dismissLabel: String? = null,
    onDismiss: (() -> Unit)? = null,
    confirmModifier: Modifier = Modifier,
): TangleDialogFooter = TangleDialogFooter(
    primaryLabel = confirmLabel,
    onPrimary = onConfirm,
    dismissLabel = dismissLabel,
    onDismiss = onDismiss,
    primaryModifier = confirmModifier,
)

/** The button at a text field's end as [TangleButtonConfig], under the names another caller uses. */
fun TangleInputAction(label: String, onClick: () -> Unit, icon: ImageVector? = null): TangleButtonConfig =
    TangleButtonConfig(label = label, onClick = onClick, trailingIcon = icon)

/** [TangleLeadingText] under the name another caller gives the hint's style. */
object TangleInputStyle {
    val DefaultMedium: TangleLeadingText get() = TangleLeadingText.DefaultMedium
}
