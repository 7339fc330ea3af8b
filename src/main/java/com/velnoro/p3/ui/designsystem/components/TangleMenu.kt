package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

/*
 * Menus are popovers: the popover family under the names menu callers use. The popover surface
 * always draws its own shadow, so elevated and shadow are accepted as the callers pass them.
 */

@Composable
fun TangleMenu(
    modifier: Modifier = Modifier,
    elevated: Boolean = true,
    testTag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) = TanglePopoverSurface(modifier = modifier, testTag = testTag, content = content)

@Composable
fun TanglePopover(
    modifier: Modifier = Modifier,
    shadow: Boolean = true,
    testTag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) = TanglePopoverSurface(modifier = modifier, testTag = testTag, content = content)

/** A menu of options at a fixed [width]. */
@Composable
fun ContextMenuOptionList(
    width: Dp,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = TanglePopoverSurface(modifier = modifier, minWidth = width, maxWidth = width, content = content)

@Composable
fun TangleMenuSection(
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = TanglePopoverSection(title = title, modifier = modifier, content = content)

/** The rule between two menu sections. */
@Composable
fun TangleMenuSectionHeader(modifier: Modifier = Modifier) = TanglePopoverDivider(modifier)

/** A menu row; callers name its text [label] or [text] and its icon [leadingIcon] or [icon]. */
@Composable
fun TangleMenuItem(
    label: String? = null,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    testTag: String? = null,
    text: String? = null,
    icon: ImageVector? = null,
) = TanglePopoverMenuItem(
    label = label ?: text.orEmpty(),
    onClick = onClick,
    modifier = modifier,
    icon = leadingIcon ?: icon,
    testTag = testTag,
)

/** [TanglePopoverScrollableColumn] under the name another caller uses. */
@Composable
fun TanglePopoverScrollArea(
    maxHeight: Dp = SizeTokens.PopoverSizes.maxHeight,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = TanglePopoverScrollableColumn(modifier = modifier, maxHeight = maxHeight, content = content)

/** A scrolling popover of options at a fixed [width]. */
@Composable
fun PopoverScrollableColumn(
    width: Dp,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = TanglePopoverSurface(modifier = modifier, minWidth = width, maxWidth = width, scrollable = true, content = content)
