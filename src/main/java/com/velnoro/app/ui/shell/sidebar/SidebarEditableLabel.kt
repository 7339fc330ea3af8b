package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import com.velnoro.app.ui.shell.library.libraryTextInputFocus
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.onEnterKeyPressed
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * The label of a sidebar row while it is renamed in place: it takes the focus, Enter commits the
 * text and Esc cancels.
 */
@Composable
fun SidebarEditableLabel(
    initialValue: String,
    onCommit: (String) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    testTag: String? = null,
) {
    var text by remember(initialValue) { mutableStateOf(initialValue) }
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    BasicTextField(
        value = text,
        onValueChange = { text = it },
        modifier = modifier
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                val escape = event.type == KeyEventType.KeyDown && event.key == Key.Escape
                if (escape) onCancel()
                escape
            }
            // A field on the desktop takes Enter as a key, not as its Done action: the key commits.
            .then(onEnterKeyPressed(Modifier) { onCommit(text) })
            // A text field has the focus: the sidebar's keys and the space bar's play leave the keys to it.
            .libraryTextInputFocus()
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        singleLine = true,
        textStyle = TangleDesignSystem.typography.label.copy(color = DesignColors.ContrastTheme.ContrastPrimary.tone9),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onCommit(text) }),
    )
}
