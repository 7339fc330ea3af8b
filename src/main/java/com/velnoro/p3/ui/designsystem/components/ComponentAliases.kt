package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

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

object TangleTableCells {
    val RowHeight: Dp get() = rowHeight
    val ROW_HEIGHT: Dp get() = rowHeight
}
