/*
 * Builds compact filter controls with Compose: labelled text fields with an optional trailing
 * action and error line, a paired target-and-tolerance numeric entry, a segmented single-choice
 * row, and a collapsible set of selectable chips. CompactAroundFields holds two CompactFilterField
 * instances. It cleans each edit with sanitizeNumeric and reports a combined value upward through
 * notifyIfChanged only when both halves parse as numbers. The choice controls do not hold the
 * selection themselves. They draw the caller's selected item and call onSelect only when a
 * different item is tapped, so the caller must pass the new selection back for it to show.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.components.filters.formatPlusMinus
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleIconButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.rememberCaretVisible
import com.velnoro.p3.ui.designsystem.components.textCaret
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Section heading text in the tertiary neutral colour; the caller's modifier is applied directly
 * to the text.
 */
@Composable
internal fun CompactFilterSectionLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    TangleText(
        text = text,
        modifier = modifier,
        style = TangleTheme.typography.sectionLabel,
        color = DesignColors.Text.Neutral.tertiary,
    )
}

/**
 * Full-width divider whose height is the theme's thin stroke, filled with the primary accent tone.
 */
@Composable
internal fun CompactFilterRule() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(TangleTheme.strokes.thin)
            .background(DesignColors.AccentTheme.AccentPrimary.tone3),
    )
}

/**
 * Labelled single-line field with two modes: with onClick it shows the text or placeholder as a
 * read-only clickable row, otherwise it is an editable BasicTextField. statusText defaults to the
 * label and becomes the content description; passing null sets none. A non-null error thickens and
 * recolours the border, adds error semantics in edit mode, and shows CompactFilterFieldError below
 * unless errorTextVisible is false.
 */
@Composable
internal fun CompactFilterField(
    label: String,
    text: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    statusText: String? = label,
    error: String? = null,
    action: CompactFilterFieldAction? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: androidx.compose.ui.text.input.VisualTransformation = androidx.compose.ui.text.input.VisualTransformation.None,
    focusRequester: FocusRequester? = null,
    onClick: (() -> Unit)? = null,
    testTag: String? = null,
    errorTextVisible: Boolean = true,
) {
    val spacing = TangleTheme.spacing
    val radii = TangleTheme.radii
    val strokes = TangleTheme.strokes
    val typography = TangleTheme.typography
    val shape = RoundedCornerShape(radii.md)
    // Set only from onFocusChanged in edit mode; it drives both the border style and the drawn
    // caret.
    var focused by remember { mutableStateOf(false) }
    // The local value keeps the selection across recompositions, since the caller supplies only
    // the plain string.
    var fieldValue by remember { mutableStateOf(TextFieldValue(text = text, selection = TextRange(text.length))) }
    // When the caller's text differs from the local copy, for example after the caller rewrote or
    // rejected an edit, the local value is rebuilt with the caret at the end: text "12" gives
    // selection 2..2. An edit the caller accepts unchanged leaves the texts equal and keeps the
    // user's selection.
    if (fieldValue.text != text) {
        fieldValue = TextFieldValue(text = text, selection = TextRange(text.length))
    }
    // Filled by onTextLayout so textCaret can position the caret; null until the first layout
    // pass.
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val caretVisible = rememberCaretVisible(focused)
    // Error and focus both use the thick stroke; only an unfocused, error-free field gets the thin
    // one.
    val borderWidth = if (error != null) {
        strokes.thick
    } else if (focused) {
        strokes.thick
    } else {
        strokes.thin
    }
    // Error is checked before focus, so a focused field with an error keeps the error colour.
    val borderColor = when {
        error != null -> DesignColors.Text.Status.error
        focused -> DesignColors.AccentTheme.AccentSecondary.tone3
        else -> DesignColors.AccentTheme.AccentPrimary.tone3
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText(
            text = label,
            style = typography.label,
            color = DesignColors.Text.Neutral.secondary,
            maxLines = 1,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(shape)
                .background(DesignColors.ContrastTheme.ContrastPrimary.tone3)
                .border(borderWidth, borderColor, shape)
                .then(if (onClick != null) Modifier.tangleClickable(onClick = onClick) else Modifier)
                .padding(start = spacing.xl, end = if (action != null) spacing.xsmall else spacing.xl),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (onClick != null) {
                    // Read-only display; the whole row is clickable instead of editable.
                    TangleText(
                        text = if (text.isEmpty()) placeholder else text,
                        modifier = Modifier
                            .semantics {
                                if (statusText != null) contentDescription = statusText
                            }
                            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
                        style = typography.uiMdRegular,
                        color = if (text.isEmpty()) {
                            DesignColors.Text.Neutral.muted
                        } else {
                            DesignColors.Text.Neutral.primary
                        },
                        maxLines = 1,
                    )
                } else {
                    // The placeholder is placed first in the same Box, so the empty text field is
                    // stacked over it and the placeholder shows through; it goes away as soon as
                    // the text is non-empty.
                    if (text.isEmpty()) {
                        TangleText(
                            text = placeholder,
                            style = typography.uiMdRegular,
                            color = DesignColors.Text.Neutral.muted,
                            maxLines = 1,
                        )
                    }
                    // The caller's focusRequester, when given, is attached only to the editable
                    // field; in read-only mode it is not used.
                    val fieldContentModifier = Modifier
                        .fillMaxWidth()
                        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                        .onFocusChanged { focused = it.isFocused }
                        .semantics {
                            if (statusText != null) contentDescription = statusText
                            if (error != null) this.error(error)
                        }
                        // The caret is drawn at the selection start mapped into the transformed text.
                        .textCaret(
                            focused,
                            caretVisible,
                            textLayout,
                            TextRange(
                                visualTransformation.filter(AnnotatedString(fieldValue.text))
                                    .offsetMapping
                                    .originalToTransformed(fieldValue.selection.start),
                            ),
                        )
                        .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
                    // The local value always takes the new edit, but the caller is told only when
                    // the text itself changed, so caret moves and selection changes stay local.
                    // The built-in cursor brush is transparent; the visible caret is the one drawn
                    // by textCaret.
                    BasicTextField(
                        value = fieldValue,
                        onValueChange = {
                            fieldValue = it
                            if (it.text != text) onValueChange(it.text)
                        },
                        modifier = fieldContentModifier,
                        textStyle = typography.uiMdRegular.copy(color = DesignColors.Text.Neutral.primary),
                        keyboardOptions = keyboardOptions,
                        singleLine = true,
                        visualTransformation = visualTransformation,
                        onTextLayout = { textLayout = it },
                        cursorBrush = SolidColor(Color.Transparent),
                    )
                }
            }
            // Optional trailing icon button; a test tag is applied only when the action supplies
            // one.
            action?.let {
                TangleIconButton(
                    onClick = it.onClick,
                    modifier = it.testTag?.let { tag -> Modifier.testTag(tag) } ?: Modifier,
                    icon = it.icon,
                    contentDescription = it.contentDescription,
                    size = TangleIconButtonSize.Medium,
                    appearance = TangleButtonAppearance.Ghost,
                    tone = TangleButtonTone.Neutral,
                )
            }
        }
        // errorTextVisible lets a parent hide the message line while the border still shows the
        // error state.
        if (error != null && errorTextVisible) {
            CompactFilterFieldError(error)
        }
    }
}

/**
 * Error message row: a decorative warning icon with no content description, then the caption text
 * taking the remaining width.
 */
@Composable
internal fun CompactFilterFieldError(text: String, modifier: Modifier = Modifier) {
    val spacing = TangleTheme.spacing
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleIcon(
            icon = AppIcons.warningCircle,
            contentDescription = null,
            size = TangleIconSize.Icon16,
            tint = DesignColors.Text.Status.error,
        )
        TangleText(
            text = text,
            modifier = Modifier.weight(1f),
            style = TangleTheme.typography.caption,
            color = DesignColors.Text.Status.error,
        )
    }
}

// Keeps digits and, if allowed, only the first decimal point.
private fun sanitizeNumeric(allowDecimal: Boolean, value: String): String {
    // The first pass drops every character that is not a digit, and drops dots too when decimals
    // are off: "1a.2.3" becomes "1.2.3" with decimals and "123" without.
    val filtered = buildString {
        value.forEach { char ->
            if (char.isDigit() || (allowDecimal && char == '.')) append(char)
        }
    }
    // The second pass keeps the first dot and removes later ones. For "1.2.3" the first dot is at
    // index 1, giving "1." plus "23", or "1.23". A leading or trailing dot survives, as in ".5" or
    // "5.".
    val firstDot = filtered.indexOf('.')
    if (firstDot < 0) return filtered
    return filtered.substring(0, firstDot + 1) + filtered.substring(firstDot + 1).replace(".", "")
}

/**
 * Derives the combined value from the two halves and sends it to onValueChange, where currentText
 * is the value the caller last supplied; nothing is sent when the result would equal currentText.
 */
private fun notifyIfChanged(
    currentText: String,
    onValueChange: (String) -> Unit,
    min: String,
    max: String,
) {
    // A blank first half clears the value, sending "" only if something was set; the second half
    // is ignored in this case.
    if (min.isBlank()) {
        if (currentText.isNotBlank()) onValueChange("")
        return
    }
    // If either half does not parse as a float, nothing is sent and the caller keeps its previous
    // value. A lone "." or an empty tolerance leaves the old value in place while typing
    // continues.
    min.toFloatOrNull() ?: return
    max.toFloatOrNull() ?: return
    // formatPlusMinus receives the raw strings rather than the parsed floats, and its result is
    // compared with currentText so that an unchanged combination is not sent again.
    val formatted = formatPlusMinus(min, max)
    if (formatted != currentText) onValueChange(formatted)
}

/**
 * Target and tolerance entry. min carries the caller's combined value, text is the result line to
 * show, and a non-null error replaces that line.
 */
@Composable
internal fun CompactAroundFields(
    label: String,
    text: String?,
    min: String,
    allowDecimal: Boolean,
    error: String?,
    focusRequester: FocusRequester?,
    onValueChange: (String) -> Unit,
) {
    val spacing = TangleTheme.spacing
    // A blank value gives two empty halves; otherwise splitRatio supplies the pair. Keying on min
    // recomputes the pair whenever the caller's value changes.
    val parsed = remember(min) { if (min.isBlank()) "" to "" else splitRatio(min) }
    // Both states are also keyed on min, so a new value from the caller replaces whatever was
    // typed in either field. Between such changes the fields keep the raw, possibly incomplete
    // input.
    val minState = remember(min) { mutableStateOf(parsed.first) }
    val maxState = remember(min) { mutableStateOf(parsed.second) }
    // Shared by both fields: a decimal keyboard only when decimals are allowed, plus a Done
    // action.
    val keyboardOptions = KeyboardOptions(
        keyboardType = if (allowDecimal) KeyboardType.Decimal else KeyboardType.Number,
        imeAction = ImeAction.Done,
    )
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.lg),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing.lg),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The state is updated before notifyIfChanged runs, so the check sees the cleaned new
            // target. Only this field takes the focusRequester.
            CompactFilterField(
                label = label,
                text = minState.value,
                onValueChange = {
                    minState.value = sanitizeNumeric(allowDecimal, it)
                    notifyIfChanged(min, onValueChange, minState.value, maxState.value)
                },
                placeholder = "124",
                modifier = Modifier.weight(1f),
                keyboardOptions = keyboardOptions,
                focusRequester = focusRequester,
                testTag = "compact-filter-around-target",
            )
            Box(modifier = Modifier.height(48.dp), contentAlignment = Alignment.Center) {
                TangleText(
                    text = "\u00b1",
                    style = TangleTheme.typography.caption,
                    color = DesignColors.Text.Neutral.tertiary,
                )
            }
            // Mirrors the target field, but its status text is built from the label because its
            // visible label is fixed.
            CompactFilterField(
                label = "Tolerance",
                text = maxState.value,
                onValueChange = {
                    maxState.value = sanitizeNumeric(allowDecimal, it)
                    notifyIfChanged(min, onValueChange, minState.value, maxState.value)
                },
                placeholder = "3",
                modifier = Modifier.weight(1f),
                statusText = "$label tolerance",
                keyboardOptions = keyboardOptions,
                testTag = "compact-filter-around-tolerance",
            )
        }
        // An error always wins. Otherwise text is shown only once both halves are non-blank, so
        // target "124" with an empty tolerance shows the reserved line even when text is set.
        val resultText = error ?: text?.takeIf { minState.value.isNotBlank() && maxState.value.isNotBlank() }
        if (resultText != null) {
            TangleText(
                text = resultText,
                modifier = Modifier.testTag("compact-filter-around-result"),
                style = TangleTheme.typography.caption,
                color = DesignColors.Text.Neutral.secondary,
            )
        } else {
            CompactReservedResultLine()
        }
    }
}

/**
 * Empty caption-styled text with its own test tag, used in place of the result line. Even when
 * empty, it still takes one caption line of height.
 */
@Composable
internal fun CompactReservedResultLine() {
    TangleText(
        text = "",
        modifier = Modifier.testTag("compact-filter-reserved-result-line"),
        style = TangleTheme.typography.caption,
        color = DesignColors.Text.Neutral.secondary,
    )
}

/**
 * Collapsible list of extra choices as chips behind a toggle button; nothing is drawn for an empty
 * list.
 */
@Composable
internal fun <T> CompactMoreComparisons(
    items: List<T>,
    selected: T?,
    onSelect: (T) -> Unit,
    label: (T) -> String,
    tag: (T) -> String,
    modifier: Modifier = Modifier,
) {
    if (items.isEmpty()) return
    // Starts expanded when the current selection is one of these items. The state is not keyed, so
    // later selection changes neither open nor close it; only the button does.
    val visible = remember { mutableStateOf(selected in items) }
    val spacing = TangleTheme.spacing
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TangleButton(
            text = "More comparisons",
            onClick = { visible.value = !visible.value },
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("compact-filter-more-comparisons"),
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Ghost,
            tone = TangleButtonTone.Brand,
            leadingIcon = if (visible.value) AppIcons.caretUp else AppIcons.caretDown,
            trailingIcon = null,
        )
        if (visible.value) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(spacing.md)) {
                // Each chip is marked selected by equality with selected. Tapping the selected
                // chip does nothing, so a choice cannot be cleared from here.
                items.forEach { item ->
                    CompactSelectableChip(
                        label = label(item),
                        selected = item == selected,
                        onClick = { if (item != selected) onSelect(item) },
                        testTag = tag(item),
                    )
                }
            }
        }
    }
}

/**
 * Single-choice segmented row. The items share the width equally, and each acts as a radio button
 * inside a selectable group. The selected item gets the lighter fill and the selected label style.
 * When selected is null or not in items, no segment is highlighted.
 */
@Composable
internal fun <T> CompactOperatorSegment(
    items: List<T>,
    selected: T?,
    onSelect: (T) -> Unit,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    testTag: ((T) -> String)? = null,
) {
    val spacing = TangleTheme.spacing
    val radii = TangleTheme.radii
    val strokes = TangleTheme.strokes
    val typography = TangleTheme.typography
    val shape = RoundedCornerShape(radii.md)
    val itemShape = RoundedCornerShape(10.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(DesignColors.ContrastTheme.ContrastPrimary.tone2)
            .border(strokes.thin, DesignColors.AccentTheme.AccentPrimary.tone3, shape)
            .padding(spacing.xxs)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(spacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        items.forEach { item ->
            val isSelected = item == selected
            // Tapping the already selected segment is ignored, so onSelect fires only on a real
            // change. A test tag is added only when testTag is given.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .clip(itemShape)
                    .background(if (isSelected) DesignColors.ContrastTheme.ContrastPrimary.tone5 else Color.Transparent)
                    .tangleClickable(onClick = { if (!isSelected) onSelect(item) })
                    .semantics {
                        role = Role.RadioButton
                        this.selected = isSelected
                    }
                    .then(
                        if (testTag != null) {
                            Modifier.testTag(testTag(item))
                        } else {
                            Modifier
                        },
                    )
                    .padding(horizontal = spacing.xsmall),
                contentAlignment = Alignment.Center,
            ) {
                TangleText(
                    text = label(item),
                    style = if (isSelected) typography.labelSelected else typography.label,
                    color = if (isSelected) {
                        DesignColors.Text.Neutral.primary
                    } else {
                        DesignColors.Text.Neutral.secondary
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Pill chip whose outer box gives a 48dp minimum touch height around a 32dp visual body. It
 * reports the Checkbox role with its selected state and always carries the given test tag.
 */
@Composable
internal fun CompactSelectableChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleTheme.spacing
    val typography = TangleTheme.typography
    // Corners are given in percent, so 50 gives fully rounded ends at any width.
    val shape = RoundedCornerShape(50)
    Box(
        modifier = modifier.heightIn(min = 48.dp)
            .tangleClickable(onClick = onClick)
            .semantics {
                role = Role.Checkbox
                this.selected = selected
            }
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .height(32.dp)
                .clip(shape)
                .then(
                    if (selected) {
                        Modifier.background(DesignColors.AccentTheme.AccentSecondary.tone3)
                    } else {
                        Modifier
                            .background(DesignColors.ContrastTheme.ContrastPrimary.tone2)
                            .border(TangleTheme.strokes.thin, DesignColors.AccentTheme.AccentPrimary.tone3, shape)
                    },
                )
                .padding(horizontal = spacing.lg),
            horizontalArrangement = Arrangement.spacedBy(spacing.xsmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When selected, a check icon is placed before the label, and the label takes the same
            // onAccent colour as the icon.
            if (selected) {
                TangleIcon(
                    icon = AppIcons.check,
                    contentDescription = null,
                    size = TangleIconSize.Icon16,
                    tint = DesignColors.Icon.Neutral.onAccent,
                )
            }
            TangleText(
                text = label,
                style = typography.label,
                color = if (selected) {
                    DesignColors.Icon.Neutral.onAccent
                } else {
                    DesignColors.Text.Neutral.secondary
                },
                maxLines = 1,
            )
        }
    }
}
