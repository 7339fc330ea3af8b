package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.TangleDialogDefaults

// Bare dialog: shows a popup in the regular layout or hands off to the compact variant.
@Composable
fun TangleBareDialog(
    onDismiss: () -> Unit,
    color: Color,
    modifier: Modifier = Modifier,
    dismissible: Boolean = true,
    appearance: TangleButtonAppearance = TangleButtonAppearance.Ghost,
    content: @Composable () -> Unit,
) {
    // Compact chrome returns early, so none of the focus, dialog-state or popup setup below runs
    // for that layout; the compact variant receives no color, so that argument has no effect
    // there.
    if (LocalShellChrome.current == ShellChrome.Compact) {
        CompactTangleBareDialog(onDismiss, modifier, dismissible, appearance, content)
        return
    }

    val spacing = TangleDesignSystem.spacing
    val tokens = TangleDialogDefaults.Roles.dialogTokens()
    val shape = RoundedCornerShape(TangleDesignSystem.radii.dialog)
    val dialogState = LocalDialogState.current
    val focusRequester = remember { FocusRequester() }
    // Move focus into the dialog once it opens.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Keyed on dialogState, so the effect is disposed and rerun whenever the provided state object
    // changes, not just when the dialog leaves composition.
    DisposableEffect(dialogState) {
        disposableEffectHandle(dialogState, this)
    }

    // The popup must be focusable for focusRequester to take focus and for dismiss requests to
    // reach onDismiss.
    Popup(
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        renderTangleBareDialog(tokens, spacing, modifier, color, focusRequester, onDismiss, shape, content, dismissible, appearance)
    }
}
