/*
 * Composable building blocks for a settings flow that connects a music source: a centered card,
 * labeled input fields, a source-type dropdown and a standalone primary button. The card stacks a
 * header with two icon tiles around a sync arrow, a title block, caller content, an optional
 * primary button, and info and error callouts, all driven by SettingsSourceConnectCardOptions. The
 * card and renderPrimaryButton both swap the button label for "Syncing…" and disable the button
 * while a sync runs. The dropdown keeps its open state and the measured trigger width locally.
 * Under compact chrome it opens a CompactPickerSheet; otherwise it opens a Popup placed by
 * createPopupPositionProvider.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.*
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.player.ui.shell.compact.CompactPickerOption
import com.velnoro.player.ui.shell.compact.CompactPickerSheet

/**
 * Lays out three vertical groups 24dp apart: the sync header, the title block, and an action
 * block. In the action block, caller content comes first, then the button, footnote and error,
 * each spaced 12dp apart.
 */
@Composable
fun renderConnectCard(
    title: String,
    subtitle: String,
    kind: SourceKind,
    buttonLabel: String,
    onPrimaryClick: () -> Unit,
    modifier: Modifier = Modifier,
    options: SettingsSourceConnectCardOptions = SettingsSourceConnectCardOptions(),
    content: @Composable ColumnScope.() -> Unit = {},
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    // While syncing, the caller's label is ignored: isSyncing = true with buttonLabel "Connect"
    // renders "Syncing…".
    val effectiveLabel = if (options.isSyncing) "Syncing…" else buttonLabel
    // The button is enabled only when the caller allows it and no sync is running, so
    // primaryActionEnabled = true with isSyncing = true gives false and onPrimaryClick cannot fire
    // mid-sync.
    val effectiveEnabled = options.primaryActionEnabled && !options.isSyncing
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.space24),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        renderSyncHeader(kind = kind)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing.space8),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TangleText(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                style = typography.uiLgBold.copy(textAlign = TextAlign.Center),
                color = DesignColors.DarkTheme.DarkPrimary.tone1,
            )
            // A subtitle that is empty or only whitespace is skipped entirely, so it adds no blank
            // line and no extra 8dp gap under the title.
            if (subtitle.isNotBlank()) {
                TangleText(
                    text = subtitle,
                    modifier = Modifier.fillMaxWidth(),
                    style = typography.uiMdRegular.copy(textAlign = TextAlign.Center),
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                )
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing.space12),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // When showPrimaryActionInContent is true, the card draws no button of its own, so
            // onPrimaryClick, effectiveLabel and primaryActionLeadingIcon go unused in that case.
            content()
            if (!options.showPrimaryActionInContent) {
                TangleButton(
                    text = effectiveLabel,
                    onClick = onPrimaryClick,
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Filled,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = options.primaryActionLeadingIcon,
                    trailingIcon = null,
                    enabled = effectiveEnabled,
                )
            }
            // The footnote is shown whenever it is non-null, even if it is blank, unlike errorText
            // below.
            options.footnote?.let { footnote ->
                TangleCallout(
                    text = footnote,
                    modifier = Modifier.fillMaxWidth(),
                    appearance = TangleCalloutAppearance.Info,
                )
            }
            // The error callout always comes after the footnote, and a null, empty or
            // whitespace-only errorText shows nothing.
            options.errorText
                ?.takeIf { it.isNotBlank() }
                ?.let { error ->
                    TangleCallout(
                        text = error,
                        modifier = Modifier.fillMaxWidth(),
                        appearance = TangleCalloutAppearance.Error,
                    )
                }
        }
    }
}

/**
 * The left tile is fixed and only the right tile follows the kind argument, so the header reads as
 * the Tangle source syncing with the given source.
 */
@Composable
private fun renderSyncHeader(
    kind: SourceKind,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing.space16),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        renderIconTile(kind = SourceKind.Tangle)
        TangleIcon(
            vector = AppIcons.arrowsClockwise(),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = DesignColors.LightTheme.LightPrimary.tone4,
        )
        renderIconTile(kind = kind)
    }
}

/**
 * Draws a 48dp source icon inside 16dp padding on a rounded background, so the tile measures 48dp
 * plus twice spacing.space16 on each side.
 */
@Composable
private fun renderIconTile(
    kind: SourceKind,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    val radii = TangleDesignSystem.radii
    Box(
        modifier = modifier
            .background(
                color = DesignColors.ContrastTheme.ContrastPrimary.tone5,
                shape = RoundedCornerShape(radii.spacingMd),
            )
            .padding(spacing.space16),
        contentAlignment = Alignment.Center,
    ) {
        TangleSourceIcon(
            kind = kind,
            modifier = Modifier.size(48.dp),
        )
    }
}

/**
 * Small caption placed above the path field and the dropdown so both share the same label style.
 */
@Composable
fun renderFieldLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    TangleText(
        text = text,
        modifier = modifier,
        style = TangleDesignSystem.typography.uiXsMedium,
        color = DesignColors.DarkTheme.DarkSecondary.tone4,
    )
}

/**
 * Controlled single-line input: the caller owns value and receives every edit through
 * onValueChange. A fixed URL prefix is drawn to the left, and the text field fills the rest of a
 * 40dp bordered row.
 */
@Composable
fun renderBandcampUsernameField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    onEnterPressed: (() -> Unit)? = null,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    val radius = RoundedCornerShape(TangleDesignSystem.radii.spacingMd)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(DesignColors.ContrastTheme.ContrastPrimary.tone5, radius)
            .border(TangleDesignSystem.strokes.thin, DesignColors.AccentTheme.AccentPrimary.tone3, radius)
            .padding(horizontal = spacing.space12),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleText(
            text = "bandcamp.com/",
            style = typography.uiSmMedium,
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
        )
        // onEnterPressed is wired twice: through onEnterKeyPressed in the modifier chain and as
        // the keyboard Done action. When it is null, the modifier step is a plain Modifier and
        // Done does nothing.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .then(
                    if (onEnterPressed != null) {
                        // onEnterKeyPressed receives a fresh Modifier, and its result is merged
                        // with then, so it does not repeat weight or padding.
                        onEnterKeyPressed(Modifier, onEnterPressed)
                    } else {
                        Modifier
                    },
                )
                .padding(start = spacing.space4),
            textStyle = typography.uiSmRegular.copy(color = DesignColors.DarkTheme.DarkPrimary.tone1),
            keyboardOptions = TangleKeyboardOptions.AsciiOptions,
            keyboardActions = KeyboardActions(onDone = { onEnterPressed?.invoke() }),
            singleLine = true,
            cursorBrush = SolidColor(DesignColors.DarkTheme.DarkSecondary.tone3),
            decorationBox = { innerTextField ->
                // Placeholder shown while the field is empty
                if (value.isBlank()) {
                    // isBlank means a value of only spaces still shows the placeholder, not just
                    // an empty string.
                    TangleText(
                        text = "your-username",
                        style = typography.uiSmRegular,
                        color = DesignColors.DarkTheme.DarkPrimary.tone6,
                    )
                }
                innerTextField()
            },
        )
    }
}

/**
 * Shows a caption and the path text, either as a link-style button or as a bordered, hoverable
 * row. In both forms a click calls onClick and the text itself is never edited here.
 */
@Composable
fun renderSourcePathField(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isSelected: Boolean = false,
    label: String = "Library path",
    asButton: Boolean = false,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    val radius = RoundedCornerShape(TangleDesignSystem.radii.spacingMd)
    // Remembered so the hover state persists across recompositions; only the row form reads it.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered = interactionSource.collectIsHoveredAsState()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
        horizontalAlignment = Alignment.Start,
    ) {
        renderFieldLabel(text = label)
        // The button form ignores isSelected and hover styling; it always shows a folder icon and
        // the text.
        if (asButton) {
            TangleButton(
                text = text,
                onClick = onClick,
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Neutral,
                leadingIcon = AppIcons.folder(),
                trailingIcon = null,
            )
        } else {
            // Modifier order matters: hoverable sits before background so the color can react to
            // hover, the border draws over the background, and clicking comes before padding so
            // the padded area is clickable too.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .hoverable(interactionSource)
                    .background(
                        color = if (hovered.value) {
                            DesignColors.ContrastTheme.ContrastPrimary.tone6
                        } else {
                            DesignColors.ContrastTheme.ContrastPrimary.tone5
                        },
                        shape = radius,
                    )
                    .border(TangleDesignSystem.strokes.thin, DesignColors.AccentTheme.AccentPrimary.tone3, radius)
                    .tangleClickable(onClick = onClick)
                    .padding(horizontal = spacing.space12, vertical = spacing.space8),
                horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TangleIcon(
                    vector = AppIcons.folder(),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = DesignColors.LightTheme.LightPrimary.tone4,
                )
                // weight(1f) gives the text the width left after the icon, and long paths are cut
                // to one line with an ellipsis. isSelected switches to semi-bold and the tone4
                // color instead of tone1.
                TangleText(
                    text = text,
                    modifier = Modifier.weight(1f),
                    style = if (isSelected) typography.uiSmSemiBold else typography.uiSmRegular,
                    color = if (isSelected) {
                        DesignColors.DarkTheme.DarkPrimary.tone4
                    } else {
                        DesignColors.DarkTheme.DarkPrimary.tone1
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Renders a captioned trigger, either a link button or a bordered row, showing the selected
 * option's label and icon. Clicking the trigger toggles local expanded state, which opens either a
 * picker sheet or a popup menu listing every option.
 */
@Composable
fun renderSourceTypeDropdown(
    label: String,
    options: List<SettingsSourceTypeOption>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    menuWidth: Dp? = null,
    chevronSize: Dp = 16.dp,
    useButton: Boolean = false,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    val radius = RoundedCornerShape(TangleDesignSystem.radii.spacingMd)
    // Expanded state lives only in this composable, so the menu starts closed again whenever the
    // dropdown leaves and re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    // Measured trigger width, used as the popup width when no menu width is given
    var headerWidthPx by remember { mutableStateOf(0) }
    val interactionSource = remember { MutableInteractionSource() }
    val hovered = interactionSource.collectIsHoveredAsState()

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
        horizontalAlignment = Alignment.Start,
    ) {
        renderFieldLabel(text = label)
        // getOrNull keeps a bad index from throwing: selectedIndex of -1 or options.size gives
        // null, so the trigger shows an empty label and no icon.
        val selected = options.getOrNull(selectedIndex)

        Box(contentAlignment = Alignment.TopStart) {
            if (useButton) {
                // The button form also records its width, so the popup can match it when menuWidth
                // is null.
                TangleButton(
                    text = selected?.label.orEmpty(),
                    onClick = { expanded = !expanded },
                    modifier = Modifier.onGloballyPositioned { headerWidthPx = it.size.width },
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Link,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = selected?.icon,
                    trailingIcon = if (expanded) AppIcons.caretUp() else AppIcons.caretDown(),
                )
            } else {
                // The width is captured before clip and padding, so it is the full outer width of
                // the trigger. Clipping before hoverable and background keeps the hover fill
                // inside the rounded shape.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .onGloballyPositioned { headerWidthPx = it.size.width }
                        .clip(radius)
                        .hoverable(interactionSource)
                        .background(
                            color = if (hovered.value) {
                                DesignColors.ContrastTheme.ContrastPrimary.tone6
                            } else {
                                DesignColors.ContrastTheme.ContrastPrimary.tone5
                            },
                            shape = radius,
                        )
                        .border(TangleDesignSystem.strokes.thin, DesignColors.AccentTheme.AccentPrimary.tone3, radius)
                        .tangleClickable(onClick = { expanded = !expanded })
                        .padding(horizontal = spacing.space12),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        selected?.icon?.let { icon ->
                            TangleIcon(
                                vector = icon,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = DesignColors.LightTheme.LightPrimary.tone4,
                            )
                        }
                        TangleText(
                            text = selected?.label.orEmpty(),
                            style = typography.uiSmRegular,
                            color = DesignColors.DarkTheme.DarkPrimary.tone1,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The chevron's description names the action a click will take, "Collapse"
                    // while open and "Expand" while closed.
                    TangleIcon(
                        vector = if (expanded) AppIcons.caretUp() else AppIcons.caretDown(),
                        contentDescription = if (expanded) "Collapse" else "Expand",
                        modifier = Modifier.size(chevronSize),
                        tint = DesignColors.LightTheme.LightPrimary.tone4,
                    )
                }
            }

            when {
                // This branch is checked first, so compact chrome shows the sheet even when
                // headerWidthPx is still 0, and it never reads menuWidth.
                expanded && ShellChromeLocals.current == ShellChrome.Compact -> {
                    // Compact chrome shows the options in a picker sheet instead of a popup
                    CompactPickerSheet(
                        title = label,
                        options = options.map {
                            CompactPickerOption(
                                label = it.label,
                                icon = it.icon,
                            )
                        },
                        selectedIndex = selectedIndex,
                        onSelect = onSelect,
                        onDismiss = { expanded = false },
                    )
                }
                // The popup waits until the trigger has reported a positive width, so an open
                // state before the first layout pass shows nothing.
                expanded && headerWidthPx > 0 -> {
                    val density = LocalDensity.current
                    // menuWidth wins when given; otherwise the measured width is converted, for
                    // example 600px at density 2.0 gives a 300dp menu.
                    val rawPopupWidth = menuWidth ?: with(density) { headerWidthPx.toDp() }
                    // Remembered without keys because the provider holds no state, so one instance
                    // serves every open.
                    val popupPositionProvider = remember { createPopupPositionProvider() }

                    // Being focusable and dismissing on outside clicks routes back presses and
                    // outside taps to onDismissRequest, which only closes the menu.
                    Popup(
                        popupPositionProvider = popupPositionProvider,
                        onDismissRequest = { expanded = false },
                        properties = PopupProperties(focusable = true, dismissOnClickOutside = true),
                    ) {
                        Box(modifier = Modifier.width(rawPopupWidth)) {
                            TanglePopoverSurface {
                                TanglePopoverSection(null) {
                                    // Choosing an item reports its index and then closes the menu.
                                    // The trigger changes only after the caller passes the new
                                    // selectedIndex back in.
                                    options.forEachIndexed { index, option ->
                                        TanglePopoverMenuItem(
                                            label = option.label,
                                            onClick = {
                                                onSelect(index)
                                                expanded = false
                                            },
                                            icon = option.icon,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Uses the same rule as the card's built-in button: isSyncing forces the "Syncing…" label and
 * disables the button, whatever text and enabled say.
 */
@Composable
fun renderPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    vector: ImageVector? = null,
    enabled: Boolean = true,
    isSyncing: Boolean = false,
) {
    // For example, enabled = true with isSyncing = true gives a disabled button; enabled = false
    // with isSyncing = false stays disabled with the normal text.
    val finalEnabled = enabled && !isSyncing
    val finalText = if (isSyncing) "Syncing…" else text
    
    TangleButton(
        text = finalText,
        onClick = onClick,
        modifier = modifier,
        size = TangleButtonSize.Small,
        appearance = com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance.Filled,
        tone = TangleButtonTone.Neutral,
        leadingIcon = vector,
        trailingIcon = null,
        enabled = finalEnabled,
    )
}

// Places the popup below the anchor when it fits in the window, otherwise above it.
fun createPopupPositionProvider(): PopupPositionProvider = object : PopupPositionProvider {
    // Worked case: with anchor top 460, bottom 500, popup height 300 and window height 700, 500 +
    // 300 > 700, so y = 460 - 300 = 160. Neither branch clamps y, so a tall popup near the top can
    // get a negative y.
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // The comparison uses <=, so a popup that exactly reaches the window's bottom edge still
        // opens below the anchor.
        val y = if (anchorBounds.bottom + popupContentSize.height <= windowSize.height) {
            anchorBounds.bottom
        } else {
            anchorBounds.top - popupContentSize.height
        }
        // The popup's left edge always matches the anchor's left edge; layoutDirection and
        // windowSize.width are not read, so right-to-left layouts get the same x.
        return IntOffset(anchorBounds.left, y)
    }
}
