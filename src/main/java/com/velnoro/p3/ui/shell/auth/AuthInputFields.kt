/*
 * Renders the auth dialog's credential fields from RegistrationDialogState. Every edit leaves
 * through the callbacks, so the caller owns the state and must pass the new text back in.
 * showValidation controls whether errors and the strength meter appear. enabled applies to every
 * field at once, and autofillEnabled adds or removes all content types together. REGISTER mode
 * adds a strength indicator and a confirm field, and the confirm field reports focus changes to
 * the caller.
 */
package com.velnoro.p3.ui.shell.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import com.velnoro.app.ui.auth.AuthDialogMode
import com.velnoro.app.ui.auth.RegistrationDialogState
import com.velnoro.app.ui.auth.getConfirmPasswordError
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButtonConfig
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleKeyboardOptions
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText

/**
 * Email and password input fields, plus a confirm password field in register mode.
 */
@Composable
fun authInputFields(
    state: RegistrationDialogState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onConfirmFocusChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    showPasswordToggle: Boolean = true,
    trailingButton: TangleButtonConfig? = null,
    autofillEnabled: Boolean = true,
    enabled: Boolean = true,
    showValidation: Boolean = true
) {
    // Each error is resolved once, so a field's semantics, isError and supportingText always
    // agree. When showValidation is false, all three are empty even if the state holds errors.
    val emailError = if (showValidation) state.emailError else null
    val passwordError = if (showValidation) state.passwordError else null
    Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.fieldGap),
        horizontalAlignment = Alignment.Start,
        modifier = modifier
    ) {
        // onClear sends an empty string through the same callback, so the caller sees clearing as
        // an ordinary edit.
        TangleInputText(
            value = state.email,
            onValueChange = onEmailChange,
            onClear = { onEmailChange("") },
            placeholder = "you@email.com",
            leadingText = TangleLeadingText.DefaultMedium,
            modifier = Modifier.semantics {
                // Marks the field as in error for accessibility services, using the message text.
                // Nothing is added when the error is null.
                emailError?.let { error(it) }
            },
            label = "Email",
            isError = emailError != null,
            supportingText = emailError,
            enabled = enabled,
            keyboardOptions = TangleKeyboardOptions.emailOptions,
            contentType = if (autofillEnabled) AuthAutofillTypes.usernameOrEmailType else null
        )
        // The visibility toggle follows showPasswordToggle. The optional trailing button appears
        // only on this field.
        TangleInputText(
            value = state.password,
            onValueChange = onPasswordChange,
            onClear = { onPasswordChange("") },
            placeholder = "Password",
            leadingText = TangleLeadingText.DefaultMedium,
            modifier = Modifier.semantics {
                passwordError?.let { error(it) }
            },
            label = "Password",
            isError = passwordError != null,
            supportingText = passwordError,
            enabled = enabled,
            isPassword = showPasswordToggle,
            action = trailingButton,
            keyboardOptions = TangleKeyboardOptions.passwordOptions,
            contentType = if (autofillEnabled) AuthAutofillTypes.getPasswordType(state.mode) else null
        )
        // The meter needs all three conditions. For example, REGISTER with "" shows nothing,
        // SIGN_IN with "abc" shows nothing, and REGISTER with "a" shows passwordScore.
        if (showValidation && state.mode == AuthDialogMode.REGISTER && state.password.isNotEmpty()) {
            TanglePasswordStrengthIndicator(state.passwordScore)
        }
        // The confirm field exists only in register mode, so sign-in shows just two fields.
        if (state.mode == AuthDialogMode.REGISTER) {
            val confirmError = if (showValidation) {
                // An error stored in the state wins. getConfirmPasswordError is consulted only
                // when that stored error is null.
                state.confirmPasswordError ?: state.getConfirmPasswordError()
            } else {
                null
            }
            // Always uses the NewPassword autofill hint, because it only appears when registering.
            // The test tag identifies it for UI tests. hasFocus goes to onConfirmFocusChange on
            // every focus change, both when focus is gained and when it is lost.
            TangleInputText(
                value = state.confirmPassword,
                onValueChange = onConfirmPasswordChange,
                onClear = { onConfirmPasswordChange("") },
                placeholder = "Password",
                leadingText = TangleLeadingText.DefaultMedium,
                modifier = Modifier
                    .testTag("ui-shell:auth-dialog:confirm-password")
                    .onFocusChanged { focusState ->
                        onConfirmFocusChange(focusState.hasFocus)
                    }
                    .semantics { confirmError?.let { error(it) } },
                label = "Confirm password",
                isError = confirmError != null,
                supportingText = confirmError,
                enabled = enabled,
                isPassword = showPasswordToggle,
                keyboardOptions = TangleKeyboardOptions.passwordOptions,
                contentType = if (autofillEnabled) ContentType.NewPassword else null
            )
        }
    }
}
