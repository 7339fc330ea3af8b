/*
 * Shows a stateless dialog for redeeming a supporter code. The caller owns the code text, loading
 * flag and error message, and gets edits, submit and dismiss back through callbacks. Each edit
 * goes out through onCodeChange. The card preview and the text field update only after the caller
 * passes the new value back in as code. While isLoading is true, the field and Continue are
 * disabled and Continue shows progress.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleKeyboardOptions
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleTextField
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.payments.ui.shell.membership.SupporterCodeCard

@Composable
internal fun RedeemSupporterCodeDialog(
    code: String,
    onCodeChange: (String) -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // Continue is enabled only for a non-blank code when not loading, so a code of just spaces
    // keeps it off. Cancel and an outside dismiss request both call onDismiss.
    TangleDialog(
        header = TangleDialogHeader(
            title = "Redeem a code",
            subtitle = "Scratch your Tangle card to reveal the code. " +
                "Enter it below for free supporter access for a limited time.",
            false,
        ),
        onDismissRequest = onDismiss,
        bodyMode = TangleDialogBodyMode.Inset,
        width = TangleDialogWidth.Compact,
        footer = TangleDialogFooter(
            primaryLabel = "Continue",
            onPrimary = onSubmit,
            primaryEnabled = code.isNotBlank() && !isLoading,
            primaryLoading = isLoading,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing.space16),
            horizontalAlignment = Alignment.Start,
        ) {
            // The card gets the same code as the field, so its preview follows typing. It is
            // centered on its own while the column aligns everything else to the start.
            SupporterCodeCard(
                code = code,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            // Clearing sends an empty value through onCodeChange, so the caller sees a clear as an
            // ordinary edit. The accessibility error is set only when errorMessage is non-null,
            // matching isError and supportingText.
            TangleTextField(
                value = code,
                onValueChange = onCodeChange,
                onClear = { onCodeChange("") },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { errorMessage?.let { error(it) } },
                label = "Supporter code",
                placeholder = "Enter your code",
                supportingText = errorMessage,
                isError = errorMessage != null,
                enabled = !isLoading,
                transform = { it.trim() },
                leadingText = TangleLeadingText.DefaultMedium,
                keyboardOptions = TangleKeyboardOptions.AsciiOptions,
            )
        }
    }
}
