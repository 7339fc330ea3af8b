/*
 * Shows the user's handle in settings, either as a clickable link-style button or as plain subtle
 * text, and provides a compact dialog for entering a new username. The dialog reads every value it
 * displays from the view model's state flow and sends edits, clears and submissions back to it. It
 * closes itself through onDismiss once that state reports a claimed name.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.app.ui.auth.UsernameViewModel
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Both branches use the same test tag, so tests find the handle whether or not it is clickable;
 * onClick is only wired up when asButton is true.
 */
@Composable
fun SettingsUsernameHandle(
    username: String,
    asButton: Boolean,
    onClick: () -> Unit,
) {
    // The handle is the username with an at sign in front, so "alex" is shown as "@alex".
    val handle = "@$username"
    if (asButton) {
        TangleButton(
            label = handle,
            onClick = onClick,
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Link,
            tone = TangleButtonTone.Neutral,
            modifier = Modifier.testTag("ui-shell:username-handle"),
            leadingIcon = null,
            trailingIcon = null,
        )
    } else {
        TangleText(
            text = handle,
            style = TangleDesignSystem.typography.bodyText,
            color = DesignColors.Text.Subtle.primary,
            modifier = Modifier.testTag("ui-shell:username-handle"),
        )
    }
}

@Composable
fun RenameUsernameDialog(
    username: String,
    viewModel: UsernameViewModel,
    onDismiss: () -> Unit,
) {
    // collectAsState recomposes the dialog on each new state, which keeps the input text, saving
    // spinner, error and button enablement in step with the view model.
    val state by viewModel.state.collectAsState()
    // Whether the primary button is enabled is decided by the state, judged against the current
    // username rather than computed here.
    val canSubmit = state.isClaimableAs(username)

    // Keyed on claimed, the check runs on first composition and again whenever claimed changes, so
    // a non-null value closes the dialog, even one already set when it opens.
    LaunchedEffect(state.claimed) {
        if (state.claimed != null) onDismiss()
    }

    // The footer's Cancel and onDismissRequest both call onDismiss.
    TangleDialog(
        header = TangleDialogHeader(title = "New username", showDismissControl = true),
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Change it",
            onPrimary = { viewModel.submitUsername(username) },
            primaryEnabled = canSubmit,
            primaryLoading = state.isSaving,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
            primaryModifier = Modifier.testTag("ui-shell:username-save"),
        ),
        onDismissRequest = onDismiss,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The field is controlled: it shows state.input, and every keystroke or clear goes
            // through onInputChanged. It is disabled while saving, and the IME action submits in
            // the same way as the primary button.
            TangleInputText(
                value = state.input,
                onValueChange = viewModel::onInputChanged,
                onClear = { viewModel.onInputChanged("") },
                label = "New username",
                placeholder = "@$username",
                leadingText = TangleLeadingText.DefaultMedium,
                modifier = Modifier.testTag("ui-shell:username-input"),
                focusRequester = null,
                isError = false,
                onImeAction = { viewModel.submitUsername(username) },
                enabled = !state.isSaving,
            )
            // isError is fixed to false, so errors appear only as this separate text below the
            // field, and nothing is shown when error is null.
            state.error?.let { error ->
                TangleText(
                    text = error,
                    style = TangleDesignSystem.typography.errorText,
                    color = DesignColors.Text.Danger.tertiary,
                )
            }
        }
    }
}
