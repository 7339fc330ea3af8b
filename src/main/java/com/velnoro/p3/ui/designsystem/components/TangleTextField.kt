/*
 * Builds a Compose text input with an optional label, a required-field asterisk, supporting text
 * and a trailing action button, in one of two layouts chosen by TangleLeadingText. TangleInputText
 * lays out the column and hands the field to one of two private layouts; each layout tracks its
 * own focus and hover state to pick the border and background. Both layouts delegate to
 * EditableText, which wraps BasicTextField. Edits pass through the optional transform and the
 * controlled state's recordValue before reaching the caller's onValueChange, and the caller's
 * value comes back in through syncWith. Enter keys and IME actions both run onImeAction, while the
 * clear button calls onClear.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

/**
 * Public entry point for the input. Either label or accessibleLabel must be non-null. When label
 * is null, nothing is drawn above the field, and accessibleLabel is used only for semantics and
 * for the clear button's description.
 */
@Composable
fun TangleInputText(
    value: String,
    onValueChange: (String) -> Unit,
    onClear: () -> Unit,
    placeholder: String,
    leadingText: TangleLeadingText = TangleLeadingText.DefaultMedium,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    label: String? = null,
    accessibleLabel: String? = null,
    required: Boolean = true,
    supportingText: String? = null,
    isError: Boolean = false,
    enabled: Boolean = true,
    isPassword: Boolean = false,
    clearButtonFocusable: Boolean = true,
    transform: ((String) -> String)? = null,
    action: TangleButtonConfig? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    contentType: ContentType? = null,
    onImeAction: (() -> Unit)? = null,
) {
    // This check runs on every composition and throws IllegalArgumentException if both label and
    // accessibleLabel are null. It therefore fails at the call site instead of producing a field
    // with no accessible name.
    require(label != null || accessibleLabel != null) {
        "TangleInputText requires accessibleLabel when label is hidden."
    }
    val spacing = TangleTheme.spacing
    val typography = TangleTheme.typography
    // A visible label takes priority, so accessibleLabel is ignored whenever label is set.
    val availableLabel = label ?: accessibleLabel
    // The require above guarantees that availableLabel is non-null here; the elvis only narrows
    // the type to String for the layouts below.
    val resolvedAccessibleLabel = availableLabel ?: error("Required value was null.")
    // Password options are substituted only when the caller left keyboardOptions at its default.
    // For example, isPassword = true with a caller-supplied email keyboard keeps the email
    // options, and only the masking from isPassword still applies.
    val resolvedKeyboardOptions =
        if (isPassword && keyboardOptions == KeyboardOptions.Default) {
            TangleKeyboardOptions.PasswordOptions
        } else {
            keyboardOptions
        }

    // The column stacks the label row, the field row and the supporting text, with space6 between
    // whichever of them are present.
    Column(
        verticalArrangement = Arrangement.spacedBy(spacing.space6),
        modifier = modifier.fillMaxWidth()
    ) {
        if (label != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing.space4)
            ) {
                TangleText(
                    text = label,
                    style = typography.uiSmMedium,
                    color = DesignColors.Text.Neutral.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The asterisk is shown only when a visible label exists and required is true;
                // with a hidden label, required has no visible effect.
                if (required) {
                    TangleText(
                        text = "*",
                        style = typography.uiSmMedium,
                        color = DesignColors.Text.Accent.primary
                    )
                }
            }
        }

        // Row holding the field and the optional action button. The field takes
        // Modifier.weight(1f), so the button keeps its natural width and the field fills the
        // remainder.
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Both branches pass onClear in as onDone, so the clear button inside EditableText
            // calls the caller's onClear. Both branches also pass the already resolved keyboard
            // options and accessible label.
            when (leadingText) {
                is TangleLeadingText.LeadingTextLarge -> LeadingTextLargeField(
                    value = value,
                    onValueChange = onValueChange,
                    onDone = onClear,
                    placeholder = placeholder,
                    leadingLabel = leadingText.leadingText,
                    accessibleLabel = resolvedAccessibleLabel,
                    isError = isError,
                    enabled = enabled,
                    isPassword = isPassword,
                    focusRequester = focusRequester,
                    clearButtonFocusable = clearButtonFocusable,
                    transform = transform,
                    visualTransformation = visualTransformation,
                    keyboardOptions = resolvedKeyboardOptions,
                    contentType = contentType,
                    onImeAction = onImeAction,
                    modifier = Modifier.weight(1f),
                )
                TangleLeadingText.DefaultMedium -> DefaultMediumField(
                    value = value,
                    onValueChange = onValueChange,
                    onDone = onClear,
                    placeholder = placeholder,
                    accessibleLabel = resolvedAccessibleLabel,
                    isError = isError,
                    enabled = enabled,
                    isPassword = isPassword,
                    focusRequester = focusRequester,
                    clearButtonFocusable = clearButtonFocusable,
                    transform = transform,
                    visualTransformation = visualTransformation,
                    keyboardOptions = resolvedKeyboardOptions,
                    contentType = contentType,
                    onImeAction = onImeAction,
                    modifier = Modifier.weight(1f),
                )
            }
            // The action button is built from TangleButtonConfig. Its size follows the layout:
            // Medium beside the large prefixed field and Small beside the default field.
            action?.let { config ->
                TangleButton(
                    label = config.label,
                    onClick = config.onClick,
                    size =
                    if (leadingText is TangleLeadingText.LeadingTextLarge) {
                        TangleButtonSize.Medium
                    } else {
                        TangleButtonSize.Small
                    },
                    appearance = TangleButtonAppearance.Filled,
                    tone = TangleButtonTone.Brand,
                    leadingIcon = null,
                    trailingIcon = config.trailingIcon,
                    enabled = enabled && config.enabled && value.isNotEmpty(),
                    loading = config.loading
                )
            }
        }

        // The supporting text turns the danger colour whenever isError is set, while the field
        // border shows the danger colour only while focused, so an unfocused error shows up here
        // alone.
        if (supportingText != null) {
            TangleText(
                text = supportingText,
                modifier = Modifier.fillMaxWidth(),
                style = typography.uiSmRegular,
                color = if (isError) DesignColors.Text.Danger.primary else DesignColors.Text.Neutral.secondary,
            )
        }
    }
}

/**
 * Layout with a fixed text prefix on the left and the editable area on the right. Focus state
 * lives here and is fed by EditableText through onFocusChange. Hover is detected on the whole row
 * but tints only the editable part.
 */
@Composable
private fun LeadingTextLargeField(
    value: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit,
    placeholder: String,
    leadingLabel: String,
    accessibleLabel: String,
    isError: Boolean,
    enabled: Boolean,
    isPassword: Boolean,
    focusRequester: FocusRequester?,
    clearButtonFocusable: Boolean,
    transform: ((String) -> String)?,
    visualTransformation: VisualTransformation,
    keyboardOptions: KeyboardOptions,
    contentType: ContentType?,
    onImeAction: (() -> Unit)?,
    modifier: Modifier,
) {
    val spacing = TangleTheme.spacing
    val radius = TangleTheme.radius
    // The same interaction source is attached to the outer row's hoverable and read here, so
    // hovering over the prefix also tints the field.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // This state is written only from EditableText's onFocusChanged callback. It then drives both
    // the border colour and the border width below, and is passed back down for the caret.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(radius.spacingLg)
    // The left corners are square so the editable area sits flush against the prefix box, and only
    // the outer right corners are rounded.
    val fieldShape = RoundedCornerShape(
        topStart = 0.dp,
        topEnd = radius.spacingLg,
        bottomStart = 0.dp,
        bottomEnd = radius.spacingLg
    )

    // The prefix background rounds only its left corners; the outer row's clip with
    // radius.spacingLg trims the final outline.
    val containerCornerShape = RoundedCornerShape(
        topStart = spacing.space8,
        topEnd = 0.dp,
        bottomStart = spacing.space8,
        bottomEnd = 0.dp,
    )
    // Focus drives the field border; hover only tints the background.
    val borderColor =
        if (isFocused) {
            // The danger colour is used only while focused. An unfocused field with isError set
            // keeps the neutral border here.
            if (isError) {
                DesignColors.Border.Danger.primary
            } else {
                DesignColors.Border.Accent.primary
            }
        } else {
            DesignColors.Border.Neutral.primary
        }
    // The border is thicker while focused, matching the colour change above. It applies only to
    // the editable area's border, not the outer row's.
    val borderWidth = if (isFocused) {
        TangleTheme.borderWidth.strong
    } else {
        TangleTheme.borderWidth.regular
    }

    // The outer row is fixed at size48 and clipped to the rounded shape, with a neutral border
    // that never changes. The editable area draws its own focus border on top of the right part of
    // this row.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .height(SizeTokens.ComponentSizes.size48)
            .clip(shape)
            .background(color = DesignColors.Background.Neutral.surface)
            .border(width = TangleTheme.borderWidth.regular, color = DesignColors.Border.Neutral.primary, shape = shape)
            .hoverable(interactionSource, enabled = enabled)
            .alpha(if (enabled) 1f else 0.5f),
    ) {
        // The prefix fills the row height so its subtle background reaches the top and bottom
        // edges, and the padding sets its width around the label.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxHeight()
                .background(
                    shape = containerCornerShape,
                    color = DesignColors.Background.Neutral.surfaceSubtle,
                )
                .padding(spacing.space12)
        ) {
            // The prefix is limited to one line and ellipsized, so a long prefix shortens instead
            // of wrapping within the fixed height.
            TangleText(
                text = leadingLabel,
                style = TangleTheme.typography.uiSmRegular,
                color = DesignColors.Text.Neutral.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The large layout uses uiMdRegular and space8 between the text and the clear button. Its
        // modifier draws the hover background and the focus border with fieldShape, so they stop
        // at the prefix.
        EditableText(
            value = value,
            onValueChange = onValueChange,
            onDone = onDone,
            placeholder = placeholder,
            accessibleLabel = accessibleLabel,
            textStyle = TangleTheme.typography.uiMdRegular,
            textColor = DesignColors.Text.Neutral.strong,
            placeholderColor = DesignColors.Text.Neutral.secondary,
            enabled = enabled,
            isPassword = isPassword,
            isFocused = isFocused,
            onFocusChange = { isFocused = it },
            contentSpacing = spacing.space8,
            focusRequester = focusRequester,
            clearButtonFocusable = clearButtonFocusable,
            transform = transform,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            contentType = contentType,
            onImeAction = onImeAction,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(
                    color = if (isHovered) {
                        DesignColors.Background.Neutral.surfaceHover
                    } else {
                        DesignColors.Background.Neutral.surface
                    },
                    shape = fieldShape,
                )
                .border(width = borderWidth, color = borderColor, shape = fieldShape)
                .padding(horizontal = spacing.xl, vertical = spacing.space12),
        )
    }
}

/**
 * Plain layout with no prefix. All of the decoration is chained onto the EditableText modifier, so
 * hover, border, dimming and padding apply to a single box of height size40.
 */
@Composable
private fun DefaultMediumField(
    value: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit,
    placeholder: String,
    accessibleLabel: String,
    isError: Boolean,
    enabled: Boolean,
    isPassword: Boolean,
    focusRequester: FocusRequester?,
    clearButtonFocusable: Boolean,
    transform: ((String) -> String)?,
    visualTransformation: VisualTransformation,
    keyboardOptions: KeyboardOptions,
    contentType: ContentType?,
    onImeAction: (() -> Unit)?,
    modifier: Modifier,
) {
    val spacing = TangleTheme.spacing
    val radius = TangleTheme.radius
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    var isFocused by remember { mutableStateOf(false) }
    // The field is rounded on all four corners with radius.spacingMd, because there is no prefix
    // to join.
    val shape = RoundedCornerShape(radius.spacingMd)
    val borderColor =
        if (isFocused) {
            if (isError) {
                DesignColors.Border.Danger.primary
            } else {
                DesignColors.Border.Accent.primary
            }
        } else {
            DesignColors.Border.Neutral.primary
        }

    // The border is thicker while focused, mirroring the large layout.
    val width =
        if (isFocused) {
            TangleTheme.borderWidth.strong
        } else {
            TangleTheme.borderWidth.regular
        }

    // The modifier order matters here. Clipping comes before the background so the hover tint
    // follows the corners, and the border comes before the padding so it stays at the outer edge
    // while the padding insets the text. Hover is detected on this same box.
    EditableText(
        value = value,
        onValueChange = onValueChange,
        onDone = onDone,
        placeholder = placeholder,
        accessibleLabel = accessibleLabel,
        textStyle = TangleTheme.typography.uiSmRegular,
        textColor = DesignColors.Text.Neutral.strong,
        placeholderColor = DesignColors.Text.Neutral.secondary,
        enabled = enabled,
        isPassword = isPassword,
        isFocused = isFocused,
        onFocusChange = { isFocused = it },
        contentSpacing = spacing.space4,
        focusRequester = focusRequester,
        clearButtonFocusable = clearButtonFocusable,
        transform = transform,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        contentType = contentType,
        onImeAction = onImeAction,
        modifier = modifier
            .height(SizeTokens.ComponentSizes.size40)
            .clip(shape)
            .background(
                color = if (isHovered) {
                    DesignColors.Background.Neutral.surfaceHover
                } else {
                    DesignColors.Background.Neutral.surface
                }
            )
            .border(width = width, color = borderColor, shape = shape)
            .hoverable(interactionSource, enabled = enabled)
            .alpha(if (enabled) 1f else 0.5f)
            .padding(horizontal = spacing.space12, vertical = spacing.space6)
    )
}

/**
 * This function wraps BasicTextField with a placeholder, a custom caret, IME and Enter handling,
 * and a clear button. It reports focus upward through onFocusChange but takes isFocused back as a
 * parameter, so it holds no focus state of its own.
 */
@Composable
private fun EditableText(
    value: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit,
    placeholder: String,
    accessibleLabel: String,
    textStyle: TextStyle,
    textColor: Color,
    placeholderColor: Color,
    enabled: Boolean,
    isPassword: Boolean,
    isFocused: Boolean,
    onFocusChange: (Boolean) -> Unit,
    contentSpacing: Dp,
    focusRequester: FocusRequester?,
    clearButtonFocusable: Boolean,
    transform: ((String) -> String)?,
    visualTransformation: VisualTransformation,
    keyboardOptions: KeyboardOptions,
    contentType: ContentType?,
    onImeAction: (() -> Unit)?,
    modifier: Modifier,
) {
    // The text field shows the result of syncWith(value), not value itself. That result drives the
    // placeholder, the clear button, the caret selection and BasicTextField, and it is recomputed
    // on every composition.
    val inputState = rememberControlledTextFieldState(value)
    val visibleValue = inputState.syncWith(value)
    // This is filled by onTextLayout and read by drawCaret. It is null until the first layout
    // pass, so drawCaret gets null before any text has been laid out.
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Caret visibility is computed from the focus flag passed down, and is handed to drawCaret
    // together with isFocused.
    val cursorVisible = rememberTangleTextCaretVisible(isFocused)

    Row(
        horizontalArrangement = Arrangement.spacedBy(contentSpacing),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
    ) {
        Box(
            contentAlignment = Alignment.CenterStart,
            modifier = Modifier.weight(1f)
        ) {
            // The placeholder shares the Box with the text field and both align CenterStart, so it
            // appears behind an empty field. It checks the visible text, not the caller's value.
            if (visibleValue.text.isEmpty()) {
                TangleText(
                    text = placeholder,
                    modifier = Modifier.fillMaxWidth(),
                    style = textStyle,
                    color = placeholderColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The IME action becomes Done only when the caller supplied onImeAction and left the
            // action Unspecified or Default. An explicit choice such as Search is kept, and its
            // onSearch callback below still runs onImeAction.
            val resolvedKeyboardOptions = if (onImeAction != null && (keyboardOptions.imeAction == ImeAction.Unspecified || keyboardOptions.imeAction == ImeAction.Default)) {
                keyboardOptions.copy(imeAction = ImeAction.Done)
            } else {
                keyboardOptions
            }
            // Done, Go, Search and Send all run onImeAction, so whichever of these the keyboard
            // shows triggers it. Next and Previous are left unset, and without onImeAction the
            // default actions apply.
            val resolvedKeyboardActions =
                if (onImeAction != null) {
                    KeyboardActions(
                        onDone = { onImeAction() },
                        onGo = { onImeAction() },
                        onSearch = { onImeAction() },
                        onSend = { onImeAction() },
                    )
                } else {
                    KeyboardActions.Default
                }
            // isPassword always wins, replacing any visualTransformation the caller passed.
            val resolvedVisualTransformation =
                if (isPassword) {
                    PasswordVisualTransformation()
                } else {
                    visualTransformation
                }

            // Each edit runs through transform and has its selection clamped. For example, if
            // transform strips spaces and the user types "a b" with the cursor at 3, the text
            // becomes "ab" and the cursor is clamped to 2. The result then goes to recordValue.
            BasicTextField(
                value = visibleValue,
                onValueChange = { updatedValue ->
                    val transformed = transform?.invoke(updatedValue.text) ?: updatedValue.text
                    // Keep the selection inside the transformed text.
                    val accepted = inputState.recordValue(
                        updatedValue.copy(
                            text = transformed,
                            selection = TextRange(
                                updatedValue.selection.start.coerceIn(0, transformed.length),
                                updatedValue.selection.end.coerceIn(0, transformed.length),
                            ),
                        )
                    )
                    if (accepted != null) {
                        // The caller's onValueChange is called only when recordValue returns
                        // non-null, and it receives the accepted string without the selection.
                        onValueChange(accepted)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (focusRequester != null) {
                            // The requester is attached only when one was passed, so callers can
                            // move focus programmatically only if they supply it.
                            Modifier.focusRequester(focusRequester)
                        } else {
                            Modifier
                        },
                    )
                    .then(
                        if (onImeAction != null) {
                            // A hardware Enter runs onImeAction through the same path as the IME
                            // action. onEnterKeyPressed starts from a bare Modifier here and is
                            // chained in with then.
                            onEnterKeyPressed(Modifier, onImeAction)
                        } else {
                            Modifier
                        },
                    ).semantics {
                        // The accessible name is the visible label when there is one, and
                        // accessibleLabel otherwise, as resolved in TangleInputText.
                        contentDescription = accessibleLabel
                        // The autofill content type is set only when given, so semantics stay
                        // untouched otherwise.
                        if (contentType != null) {
                            this.contentType = contentType
                        }
                    }
                    .onFocusChanged { state ->
                        onFocusChange(state.isFocused)
                    }
                    // The caret is drawn here, so the built-in cursor brush stays transparent.
                    .drawCaret(isFocused, cursorVisible, textLayoutResult, visibleValue.selection),
                enabled = enabled,
                textStyle = textStyle.copy(color = textColor),
                keyboardOptions = resolvedKeyboardOptions,
                keyboardActions = resolvedKeyboardActions,
                singleLine = true,
                visualTransformation = resolvedVisualTransformation,
                onTextLayout = { textLayoutResult = it },
                cursorBrush = SolidColor(Color.Transparent)
            )
        }

        // The clear button appears only while the visible text is non-empty, and clicking it calls
        // onDone, which is the caller's onClear. It is disabled along with the field.
        if (visibleValue.text.isNotEmpty()) {
            TangleIconButton(
                onClick = onDone,
                modifier = if (clearButtonFocusable) {
                    Modifier
                } else {
                    // With clearButtonFocusable false, the button stays clickable but is skipped
                    // in keyboard focus traversal.
                    Modifier.focusProperties { canFocus = false }
                },
                icon = AppIcons.close(),
                contentDescription = "Clear $accessibleLabel",
                size = TangleIconButtonSize.ExtraSmall,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Neutral,
                enabled = enabled
            )
        }
    }
}

// Consumes Enter and NumPadEnter, but only runs the action on key down.
fun onEnterKeyPressed(
    modifier: Modifier,
    action: () -> Unit,
): Modifier =
    modifier
        .onPreviewKeyEvent { event ->
            (event.key == Key.Enter || event.key == Key.NumPadEnter).also {
                // Every Enter or NumPadEnter event returns true and is consumed, including KeyUp,
                // but only KeyDown runs the action, so one press runs it once. Other keys return
                // false and pass through to the field.
                if (it && event.type == KeyEventType.KeyDown) {
                    action()
                }
            }
        }

/** [TangleInputText] under the name of its file, which some callers use. */
@Composable
fun TangleTextField(
    value: String,
    onValueChange: (String) -> Unit,
    onClear: () -> Unit,
    placeholder: String,
    leadingText: TangleLeadingText = TangleLeadingText.DefaultMedium,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    label: String? = null,
    accessibleLabel: String? = null,
    required: Boolean = true,
    supportingText: String? = null,
    isError: Boolean = false,
    enabled: Boolean = true,
    isPassword: Boolean = false,
    clearButtonFocusable: Boolean = true,
    transform: ((String) -> String)? = null,
    action: TangleButtonConfig? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    contentType: ContentType? = null,
    onImeAction: (() -> Unit)? = null,
) = TangleInputText(
    value, onValueChange, onClear, placeholder, leadingText, modifier, focusRequester, label, accessibleLabel,
    required, supportingText, isError, enabled, isPassword, clearButtonFocusable, transform, action,
    visualTransformation, keyboardOptions, contentType, onImeAction,
)
