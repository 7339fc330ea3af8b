/*
 * Supplies the Compose pieces of a popover: a card that scrolls, sections, a header, a divider, a
 * search field, menu and toggle rows, and an icon grid. Each interactive piece remembers its own
 * MutableInteractionSource and reads hover from it. It then picks background, text and icon
 * colours from hover plus its enabled and selected flags. Switch, checkbox and radio rows go
 * through one private row builder. That builder owns the click and hover and passes its
 * interaction source to the control, which is given a null change callback. The scrolling
 * containers show a scrollbar only while hovered and only when content overflows.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

/**
 * Draws the popover card and lays content out in a column. Order matters: the shadow comes first
 * with clip = false so it is not cut off, then clip, background and border share one shape.
 * width(IntrinsicSize.Max) sizes the card to its widest child, which widthIn then clamps to the
 * min and max widths. For example, a widest row of 400dp with maxWidth 320dp gives 320dp, and a
 * 100dp row with minWidth 200dp gives 200dp. Height is capped at maxHeight, not fixed.
 */
@Composable
fun TanglePopoverSurface(
    modifier: Modifier = Modifier,
    minWidth: Dp = SizeTokens.PopoverSizes.minWidth,
    maxWidth: Dp = SizeTokens.PopoverSizes.maxWidth,
    maxHeight: Dp = SizeTokens.PopoverSizes.maxHeight,
    scrollable: Boolean = true,
    testTag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape is reused for shadow, clip and border so their corners line up.
    val radius = RoundedCornerShape(TangleDesignSystem.radii.medium)
    // The test tag is added only when one is given, and it sits ahead of the drawing modifiers so
    // it covers the whole card.
    val surfaceModifier = modifier
        .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
        .shadow(
            elevation = 16.dp,
            shape = radius,
            clip = false,
        )
        .clip(radius)
        .background(DesignColors.Background.Neutral.surface)
        .border(TangleDesignSystem.strokes.thin, DesignColors.Border.Neutral.outline, radius)
        .width(IntrinsicSize.Max)
        .widthIn(min = minWidth, max = maxWidth)
        .heightIn(max = maxHeight)

    // With scrollable false there is no scroll state, so content taller than maxHeight is cut off
    // by the height cap and clip instead of scrolling.
    if (scrollable) {
        // Remembered so the scroll offset survives recomposition while the popover stays open.
        val scrollState = rememberScrollState()
        val interactionSource = remember { MutableInteractionSource() }
        // Hover is read from this source, which the hoverable modifier below feeds.
        val isHovered by interactionSource.collectIsHoveredAsState()
        // The scrollbar shows only when the card is hovered and scrollState.maxValue > 0. maxValue
        // stays 0 while all content fits, so a short menu never shows a bar even on hover.
        Box(
            modifier = surfaceModifier
                .hoverable(interactionSource)
                .tangleVerticalScrollbar(
                    state = scrollState,
                    showScrollbar = isHovered && scrollState.maxValue > 0,
                ),
        ) {
            // The scroll modifier is on the inner column, so the outer Box keeps the size cap,
            // hover area and scrollbar while only the content moves.
            Column(
                modifier = Modifier
                    .verticalScroll(scrollState),
                content = content,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            )
        }
    } else {
        // Without scrolling, the card modifier goes straight on the column.
        Column(
            modifier = surfaceModifier,
            content = content,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        )
    }
}

/**
 * A scrolling region capped at maxHeight, to be placed inside another container. Unlike the card
 * it fills the available width. A caller may pass its own scrollState to read or set the position;
 * otherwise one is remembered here.
 */
@Composable
fun TanglePopoverScrollableColumn(
    modifier: Modifier = Modifier,
    maxHeight: Dp,
    scrollState: androidx.compose.foundation.ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Uses the same rule as the card: the scrollbar appears only while hovered and only if
    // maxValue > 0.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            .hoverable(interactionSource)
            .tangleVerticalScrollbar(
                state = scrollState,
                showScrollbar = isHovered && scrollState.maxValue > 0,
            ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState),
            content = content,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        )
    }
}

/**
 * A padded block with an optional title label above its content. A null title skips the label,
 * leaving only the padded content.
 */
@Composable
fun TanglePopoverSection(
    title: String?,
    modifier: Modifier = Modifier,
    padding: Dp = TangleDesignSystem.spacing.medium,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The small spacedBy gap applies between this column's direct children, which are only the
    // label and the inner content column.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        title?.let {
            PopoverSectionLabel(it)
        }
        // Content sits in its own column with Top arrangement, so the section gap falls only
        // between label and content, not between content items.
        Column(
            modifier = Modifier.fillMaxWidth(),
            content = content,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        )
    }
}

/**
 * A popover page's header: a back control, named [actionLabel], that hands [source] to [onBack],
 * then the page's [title].
 */
@Composable
fun TanglePopoverHeader(
    title: String,
    onBack: (Any?) -> Unit,
    actionLabel: String,
    showBack: Boolean = true,
    source: Any? = null,
) {
    // The row is padded only horizontally, and the back button and title are spaced extraSmall
    // apart.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = TangleDesignSystem.spacing.small),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showBack) {
            // With showBack false the title starts at the row's left edge.
            TangleIconButton(
                onClick = { onBack(source) },
                icon = AppIcons.caretLeft,
                contentDescription = actionLabel,
                size = TangleIconButtonSize.ExtraSmall,
                appearance = TangleButtonAppearance.Ghost,
                tone = TangleButtonTone.Neutral,
            )
        }
        // The title stays on one line and is ellipsized when too long.
        TangleText(
            text = title,
            style = TangleDesignSystem.typography.label,
            color = DesignColors.Text.Neutral.primary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Inside a section, this horizontal padding adds to the section's own padding. The label is
 * therefore indented further than the content below it.
 */
@Composable
private fun PopoverSectionLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    TangleText(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = TangleDesignSystem.spacing.medium),
        style = TangleDesignSystem.typography.label,
        color = DesignColors.Text.Neutral.tertiary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The outer box's smallPlus height gives space above and below. The thin line inside is centered
 * vertically within it.
 */
@Composable
fun TanglePopoverDivider(
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(TangleDesignSystem.spacing.smallPlus),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(TangleDesignSystem.strokes.thin)
                .background(DesignColors.Border.Neutral.outline),
        )
    }
}

/**
 * A single-line search field with a leading magnifier, a placeholder and a clear button that
 * appears once there is text. Edits reach the caller only through onValueChange, and only when the
 * text state yields a non-null value.
 */
@Composable
fun TanglePopoverSearch(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Search",
    autoFocus: Boolean = false,
    testTag: String? = null,
) {
    // Tied to the text field below so autoFocus can move focus into it.
    val focusRequester = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val radius = RoundedCornerShape(TangleDesignSystem.radii.small)
    // Set from onFocusChanged on the text field; it drives the fill and the outline.
    var isFocused by remember { mutableStateOf(false) }
    // Keeps the field's selection while the external value changes.
    val textState = rememberControlledTextFieldState(value)
    val textValue = textState.syncWith(value)
    // The displayed text decides whether the placeholder or the clear button shows.
    val hasText = textValue.text.isNotEmpty()
    // Focus or hover each switch the fill to the active colour.
    val fillColor = if (isFocused || isHovered) {
        DesignColors.Background.Neutral.fieldActive
    } else {
        DesignColors.Background.Neutral.field
    }
    // Only the focused field shows an outline. Otherwise the border is drawn transparent.
    val borderColor = if (isFocused) {
        DesignColors.Border.Brand.focus
    } else {
        Color.Transparent
    }
    // The icon tint follows hover only, not focus, and the clear icon shares it.
    val iconTint = if (isHovered) {
        DesignColors.Icon.Neutral.hover
    } else {
        DesignColors.Icon.Neutral.secondary
    }

    // Keyed on autoFocus, so focus is requested when the field first enters composition with
    // autoFocus true, and again only if the flag flips to true. Setting it to false does not
    // release focus.
    LaunchedEffect(autoFocus) {
        if (autoFocus) {
            focusRequester.requestFocus()
        }
    }

    // The padding comes after hoverable and background, so the fill and hover area include the
    // padded space around icon and text.
    Row(
        modifier = modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .fillMaxWidth()
            .clip(radius)
            .background(fillColor)
            .border(TangleDesignSystem.strokes.thin, borderColor, radius)
            .hoverable(interactionSource)
            .padding(
                horizontal = TangleDesignSystem.spacing.medium,
                vertical = TangleDesignSystem.spacing.mediumMinus,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
    ) {
        TangleIcon(
            vector = AppIcons.magnifyingGlass(),
            contentDescription = null,
            modifier = Modifier.size(SizeTokens.IconSizes.small),
            tint = iconTint,
        )
        // Each edit goes through recordValue first; when that returns null the caller is not told.
        // The placeholder is also set as the field's contentDescription, so it is announced even
        // when the visible placeholder is hidden.
        BasicTextField(
            value = textValue,
            onValueChange = { newValue ->
                textState.recordValue(newValue)?.let { onValueChange(it) }
            },
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester)
                .onFocusChanged { isFocused = it.isFocused }
                .semantics { contentDescription = placeholder },
            textStyle = TangleDesignSystem.typography.bodySmall.copy(
                color = DesignColors.Text.Neutral.input,
            ),
            singleLine = true,
            cursorBrush = SolidColor(DesignColors.Text.Brand.cursor),
            decorationBox = { innerTextField ->
                if (!hasText) {
                    // Drawn only while the text is empty, in the same decoration box as the inner
                    // field, so it vanishes with the first typed character.
                    TangleText(
                        text = placeholder,
                        style = TangleDesignSystem.typography.bodySmall,
                        color = DesignColors.Text.Neutral.tertiary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                innerTextField()
            },
        )
        // The clear control exists only while there is text, so it never shows on an empty field.
        if (hasText) {
            TangleIcon(
                vector = AppIcons.close(),
                contentDescription = "Clear search",
                modifier = Modifier
                    .size(SizeTokens.IconSizes.xSmall)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickableNoIndication {
                        // As with typing, the caller is told only when clearText returns a
                        // non-null value.
                        textState.clearText()?.let { onValueChange(it) }
                    },
                tint = iconTint,
            )
        }
    }
}

/**
 * One clickable row: an optional leading icon, a label, and optional trailing text. It is
 * interactive only when enabled and onClick is non-null. An enabled row with a null onClick keeps
 * normal colours but has no click, hand cursor or hover.
 */
@Composable
fun TanglePopoverMenuItem(
    label: String,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    iconContent: (@Composable () -> Unit)? = null,
    reserveIconSpace: Boolean = false,
    trailingText: String? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
    testTag: String? = null,
) {
    // hoverable is turned off for non-interactive rows, so isHovered stays false and hover colours
    // never show on them.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isInteractive = enabled && onClick != null
    val radius = RoundedCornerShape(TangleDesignSystem.radii.small)
    // The order is disabled, then selected, then hovered. For example, a selected row under the
    // pointer keeps the selected colour, and a disabled selected row uses tertiary.
    val textColor = when {
        !enabled -> DesignColors.Text.Neutral.tertiary
        selected -> DesignColors.Text.Selected.primary
        isHovered -> DesignColors.Text.Neutral.primaryHover
        else -> DesignColors.Text.Neutral.primary
    }
    // Uses the same precedence as the text colour, so icon and label always change state together.
    val iconColor = when {
        !enabled -> DesignColors.Icon.Neutral.disabled
        selected -> DesignColors.Icon.Selected.primary
        isHovered -> DesignColors.Icon.Neutral.hover
        else -> DesignColors.Icon.Neutral.primary
    }

    // Role.Button is set below whether or not the row is interactive, and the padding comes last
    // so the whole padded row is the hover and click target.
    val rowModifier = modifier
        .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
        .fillMaxWidth()
        .clip(radius)
        .background(
            if (isHovered && isInteractive) {
                DesignColors.Background.Neutral.surfaceHover
            } else {
                DesignColors.Background.Neutral.surface
            },
        )
        .hoverable(interactionSource, enabled = isInteractive)
        .then(
            if (isInteractive) {
                // The hand cursor and click handler are attached only when isInteractive is true.
                Modifier
                    .pointerHoverIcon(PointerIcon.Hand)
                    .tangleClickable(onClick = { onClick?.invoke() })
            } else {
                Modifier
            },
        )
        .semantics { role = Role.Button }
        .padding(
            horizontal = TangleDesignSystem.spacing.medium,
            vertical = TangleDesignSystem.spacing.mediumMinus,
        )

    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
    ) {
        // The leading slot takes the first match: custom iconContent, then the icon vector, then
        // an empty box of icon size. The empty box lets icon-less rows line up with rows that have
        // icons. With none of these, the label starts at the padding edge.
        when {
            iconContent != null -> iconContent()
            icon != null -> {
                TangleIcon(
                    vector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(SizeTokens.IconSizes.small),
                    tint = iconColor,
                )
            }
            reserveIconSpace -> {
                Box(modifier = Modifier.size(SizeTokens.IconSizes.small))
            }
        }
        // The label's weight takes the remaining width. This pushes trailing text to the right
        // end, and the label ellipsizes first when space runs out.
        TangleText(
            text = label,
            modifier = Modifier.weight(1f),
            style = TangleDesignSystem.typography.body,
            color = textColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Trailing text is limited to one line, with no overflow setting of its own.
        trailingText?.let {
            TangleText(
                text = it,
                style = TangleDesignSystem.typography.caption,
                color = DesignColors.Text.Neutral.secondary,
                maxLines = 1,
            )
        }
    }
}

/**
 * A row with a trailing switch, using the wider gap of the shared row. The row click calls
 * onCheckedChange, which takes no value, so the caller flips its own state. The switch gets a null
 * callback, so the row alone handles clicks.
 */
@Composable
fun TanglePopoverSwitchItem(
    label: String,
    checked: Boolean,
    onCheckedChange: (() -> Unit)?,
    modifier: Modifier = Modifier,
    secondary: String? = null,
    kind: SourceKind? = null,
    icon: ImageVector? = null,
    selected: Boolean = false,
    dotColor: Color? = null,
    enabled: Boolean = true,
    testTag: String? = null,
    controlTestTag: String? = null,
) {
    PopoverInputItemRow(
        label = label,
        onClick = onCheckedChange,
        modifier = modifier,
        secondary = secondary,
        kind = kind,
        icon = icon,
        selected = selected,
        dotColor = dotColor,
        enabled = enabled,
        controlLeading = false,
        testTag = testTag,
    ) {
        // The switch is given the row's interaction source through the it parameter.
        TangleSwitch(
            checked = checked,
            onCheckedChange = null,
            size = TangleInputSize.Small,
            enabled = enabled,
            interactionSource = it,
            testTag = controlTestTag,
        )
    }
}

/**
 * A row with a leading checkbox. It is the only toggle row that takes an indeterminate state and a
 * trailing icon with its description.
 */
@Composable
fun TanglePopoverCheckboxItem(
    label: String,
    checked: Boolean,
    onCheckedChange: (() -> Unit)?,
    modifier: Modifier = Modifier,
    secondary: String? = null,
    kind: SourceKind? = null,
    icon: ImageVector? = null,
    selected: Boolean = false,
    dotColor: Color? = null,
    enabled: Boolean = true,
    indeterminate: Boolean = false,
    testTag: String? = null,
    controlTestTag: String? = null,
    trailingIcon: ImageVector? = null,
    trailingContentDescription: String? = null,
) {
    // The trailing icon and its description pass straight to the shared row, which draws them
    // after the text column.
    PopoverInputItemRow(
        label = label,
        onClick = onCheckedChange,
        modifier = modifier,
        secondary = secondary,
        kind = kind,
        icon = icon,
        selected = selected,
        dotColor = dotColor,
        enabled = enabled,
        controlLeading = true,
        testTag = testTag,
        trailingIcon = trailingIcon,
        trailingContentDescription = trailingContentDescription,
    ) {
        // The null onCheckedChange leaves clicks to the row, which calls the caller's
        // onCheckedChange.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            size = TangleInputSize.Small,
            enabled = enabled,
            indeterminate = indeterminate,
            interactionSource = it,
            testTag = controlTestTag,
        )
    }
}

/**
 * A row with a leading radio. checked feeds the radio's selected flag, while the row's own
 * selected parameter controls the checkmark described in the shared row.
 */
@Composable
fun TanglePopoverRadioItem(
    label: String,
    checked: Boolean,
    onSelect: (() -> Unit)?,
    modifier: Modifier = Modifier,
    secondary: String? = null,
    kind: SourceKind? = null,
    icon: ImageVector? = null,
    selected: Boolean = false,
    dotColor: Color? = null,
    enabled: Boolean = true,
    testTag: String? = null,
    controlTestTag: String? = null,
) {
    PopoverInputItemRow(
        label = label,
        onClick = onSelect,
        modifier = modifier,
        secondary = secondary,
        kind = kind,
        icon = icon,
        selected = selected,
        dotColor = dotColor,
        enabled = enabled,
        controlLeading = true,
        testTag = testTag,
    ) {
        // The radio gets a null onClick, so selection goes only through the row's onSelect.
        TangleRadio(
            selected = checked,
            onClick = null,
            size = TangleInputSize.Small,
            enabled = enabled,
            interactionSource = it,
            testTag = controlTestTag,
        )
    }
}

/**
 * Lays out every toggle row: an optional leading control, then a weighted middle part with a
 * leading mark, label, optional second line and optional trailing icon, then an optional trailing
 * control. Click, hover and semantics sit on the whole row, and the row's interaction source goes
 * to the control.
 */
@Composable
private fun PopoverInputItemRow(
    label: String,
    onClick: (() -> Unit)?,
    modifier: Modifier,
    secondary: String?,
    kind: SourceKind?,
    icon: ImageVector?,
    selected: Boolean,
    dotColor: Color?,
    enabled: Boolean,
    controlLeading: Boolean,
    testTag: String?,
    trailingIcon: ImageVector? = null,
    trailingContentDescription: String? = null,
    control: @Composable (MutableInteractionSource) -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // As with menu items, a null onClick or disabled state turns off click, hover and hand cursor.
    val isInteractive = enabled && onClick != null
    val radius = RoundedCornerShape(TangleDesignSystem.radii.small)
    // A leading control gets the medium gap, while a trailing control such as a switch gets the
    // large gap.
    val gap = if (controlLeading) {
        TangleDesignSystem.spacing.medium
    } else {
        TangleDesignSystem.spacing.large
    }
    // Disabled rows drop the label to secondary and the second line to tertiary. Hover colours
    // need both hover and interactivity.
    val labelColor = when {
        !enabled -> DesignColors.Text.Neutral.secondary
        isHovered && isInteractive -> DesignColors.Text.Neutral.primaryHover
        else -> DesignColors.Text.Neutral.primary
    }
    val secondaryColor = when {
        !enabled -> DesignColors.Text.Neutral.tertiary
        isHovered && isInteractive -> DesignColors.Text.Neutral.secondaryHover
        else -> DesignColors.Text.Neutral.secondary
    }

    // The background gets the shape as well as the clip, so the fill is rounded even where
    // clipping does not apply.
    val rowModifier = modifier
        .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
        .fillMaxWidth()
        .clip(radius)
        .background(
            if (isHovered && isInteractive) {
                DesignColors.Background.Neutral.surfaceHover
            } else {
                DesignColors.Background.Neutral.surface
            },
            radius,
        )
        .hoverable(interactionSource, enabled = isInteractive)
        .semantics(mergeDescendants = true) {
            if (!enabled) {
                disabled()
            }
        }
        .then(
            if (isInteractive) {
                // The click and hand cursor sit on the whole row, which is why the controls get
                // null callbacks.
                Modifier
                    .pointerHoverIcon(PointerIcon.Hand)
                    .tangleClickable(onClick = { onClick?.invoke() })
            } else {
                Modifier
            },
        )
        .padding(
            horizontal = TangleDesignSystem.spacing.medium,
            vertical = TangleDesignSystem.spacing.mediumMinus,
        )

    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(gap),
    ) {
        // The control's position is set by controlLeading, so exactly one of the two call sites
        // draws it.
        if (controlLeading) {
            control(interactionSource)
        }
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.mediumMinus),
        ) {
            // Without an explicit icon, selected rows show a checkmark.
            val leadingIcon = icon ?: AppIcons.check().takeIf { selected }
            when {
                // The leading mark takes the first match: an explicit or checkmark icon, then a
                // source icon, then a colour dot. For example, with icon null, selected true and
                // kind set, leadingIcon is the checkmark and the source icon is not drawn.
                leadingIcon != null -> {
                    TangleIcon(
                        vector = leadingIcon,
                        contentDescription = null,
                        modifier = Modifier.size(SizeTokens.IconSizes.small),
                        tint = if (enabled) {
                            DesignColors.Icon.Neutral.primary
                        } else {
                            DesignColors.Icon.Neutral.secondary
                        },
                    )
                }
                // The source icon is drawn at the small icon size.
                kind != null -> {
                    TangleSourceIcon(
                        kind = kind,
                        modifier = Modifier.size(SizeTokens.IconSizes.small),
                    )
                }
                // Drawn as a 6dp filled circle in the given colour.
                dotColor != null -> {
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(dotColor),
                    )
                }
            }
            // The weighted text column pushes any trailing icon to the end of the middle part.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.xxSmall),
            ) {
                TangleText(
                    text = label,
                    style = TangleDesignSystem.typography.body,
                    color = labelColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null second line leaves only the label, so the row is a single line tall.
                if (secondary != null) {
                    TangleText(
                        text = secondary,
                        style = TangleDesignSystem.typography.bodySmall,
                        color = secondaryColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Unlike the leading mark, this icon is always drawn when given and carries its own
            // content description.
            trailingIcon?.let {
                TangleIcon(
                    vector = it,
                    contentDescription = trailingContentDescription,
                    size = TangleIconSize.Icon16,
                    tint = DesignColors.Icon.Neutral.secondary,
                )
            }
        }
        // A trailing control sits outside the weighted middle part, so it stays at the row's right
        // edge.
        if (!controlLeading) {
            control(interactionSource)
        }
    }
}

/**
 * Lays out itemCount items in rows of the given number of columns, each drawn by itemContent with
 * its index. For example, 19 items with 8 columns give rows of 8, 8 and 3, and the short last row
 * stays left-aligned. An itemCount of 0 yields no rows, only padding. chunked throws
 * IllegalArgumentException if columns is not positive.
 */
@Composable
fun TanglePopoverIconGrid(
    itemCount: Int,
    modifier: Modifier = Modifier,
    columns: Int = 8,
    padding: Dp = TangleDesignSystem.spacing.medium,
    spacing: Dp = TangleDesignSystem.spacing.small,
    itemContent: @Composable (index: Int) -> Unit,
) {
    Column(
        modifier = modifier.padding(padding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
    ) {
        (0 until itemCount).chunked(columns).forEach { indices ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top,
            ) {
                // Each item gets its overall index, not its position in the row. For example, the
                // first item of the third row with 8 columns receives 16.
                indices.forEach { index ->
                    itemContent(index)
                }
            }
        }
    }
}

/**
 * A clickable square holding one icon, for use in the grid. The size choice sets both padding and
 * icon size. Unlike menu rows it is always interactive, with no enabled flag.
 */
@Composable
fun TanglePopoverIconGridItem(
    vector: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    contentDescription: String?,
    itemSize: TanglePopoverIconGridItemSize = TanglePopoverIconGridItemSize.Small,
    modifier: Modifier = Modifier,
    testTag: String? = null,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val radius = RoundedCornerShape(TangleDesignSystem.radii.medium)
    // Both when expressions over the size enum must cover every value, so a new size needs entries
    // in each.
    val padding = when (itemSize) {
        TanglePopoverIconGridItemSize.Small -> TangleDesignSystem.spacing.smallPlus
        TanglePopoverIconGridItemSize.Medium -> TangleDesignSystem.spacing.medium
    }
    val size = when (itemSize) {
        TanglePopoverIconGridItemSize.Small -> SizeTokens.IconSizes.small
        TanglePopoverIconGridItemSize.Medium -> SizeTokens.IconSizes.medium
    }
    // Selected takes precedence over hover for both fill and tint. A selected tile keeps the brand
    // fill even under the pointer.
    val backgroundColor = when {
        selected -> DesignColors.Background.Brand.selected
        isHovered -> DesignColors.Background.Neutral.surfaceHighlight
        else -> DesignColors.Background.Neutral.surface
    }
    val tint = when {
        selected -> DesignColors.Icon.Neutral.onAccent
        isHovered -> DesignColors.Icon.Neutral.hover
        else -> DesignColors.Icon.Neutral.primary
    }

    // Padding is applied last, so the whole tile, not just the icon, is the hover and click
    // target.
    Box(
        modifier = modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .clip(radius)
            .background(backgroundColor)
            .hoverable(interactionSource)
            .pointerHoverIcon(PointerIcon.Hand)
            .tangleClickable(onClick = onClick)
            .semantics { role = Role.Button }
            .padding(padding),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is centered in the padded tile.
        TangleIcon(
            vector = vector,
            contentDescription = contentDescription,
            modifier = Modifier.size(size),
            tint = tint,
        )
    }
}
