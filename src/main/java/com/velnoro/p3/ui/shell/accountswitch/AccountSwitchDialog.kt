/*
 * Shows a dialog that asks what should happen to the local library when the signed-in account
 * differs from the library's owner. The chosen option is held only inside this composable. It is
 * passed to onChoice only when the primary button is pressed. While uiState.applying is true, both
 * options and the primary button are disabled, and the button shows a loading state. The "Not now"
 * button and the dialog's own dismiss request both call onDismiss without passing any choice.
 */
package com.velnoro.p3.ui.shell.accountswitch

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.domain.sync.collection.CollectionSyncAccountSwitchGate.Choice
import com.velnoro.p3.ui.texts.LibraryConflictTexts
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleInputGroup
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType
import com.velnoro.p3.ui.designsystem.components.TangleInputSize

@Composable
public fun AccountSwitchDialog(
    uiState: AccountSwitchPromptUiState,
    onChoice: (Choice) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts as null, so the primary button stays disabled until an option is picked; the
    // remembered value survives recomposition but resets if the dialog leaves composition.
    var selectedChoice by remember { mutableStateOf<Choice?>(null) }
    val previousAccount = uiState.previousAccount
    val newAccount = uiState.newAccount

    // Label and destructive styling follow the selection: REPLACE_FROM_CLOUD gives a destructive
    // "Replace library", while KEEP_LOCAL_AND_UPLOAD or no selection shows "Add library";
    // onPrimary uses let, so a press with nothing selected calls nothing.
    TangleDialog(
        header = TangleDialogHeader(
            title = "Choose what happens to this library",
            subtitle = LibraryConflictTexts.signedInConflictText(
                libraryOwner = previousAccount,
                signedInAs = newAccount,
            ),
        ),
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag(ACCOUNT_SWITCH_DIALOG_TEST_TAG),
        width = TangleDialogWidth.Standard,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = if (selectedChoice == Choice.REPLACE_FROM_CLOUD) {
                "Replace library"
            } else {
                "Add library"
            },
            onPrimary = { selectedChoice?.let(onChoice) },
            primaryEnabled = selectedChoice != null && !uiState.applying,
            primaryDestructive = selectedChoice == Choice.REPLACE_FROM_CLOUD,
            primaryLoading = uiState.applying,
            dismissLabel = "Not now",
            onDismiss = onDismiss,
            primaryModifier = Modifier.testTag(DIALOG_CONFIRM_TAG),
            dismissModifier = Modifier.testTag(DIALOG_NOT_NOW_TAG),
        ),
    ) {
        // Both options compare against the single selectedChoice, so picking one unchecks the
        // other, as a radio group should.
        TangleInputGroup(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = TangleDesignSystem.spacing.space8),
        ) {
            // Picking this records KEEP_LOCAL_AND_UPLOAD; its texts name the previous owner and
            // the signed-in account, so both must be present in uiState.
            TangleInputOption(
                type = TangleInputOptionType.Radio,
                label = LibraryConflictTexts.addToLibrary(newAccount),
                checked = selectedChoice == Choice.KEEP_LOCAL_AND_UPLOAD,
                onChange = { selectedChoice = Choice.KEEP_LOCAL_AND_UPLOAD },
                description = LibraryConflictTexts.addToLibraryBody(
                    libraryOwner = previousAccount,
                    signedInAs = newAccount,
                ),
                size = TangleInputSize.Small,
                enabled = !uiState.applying,
                fillWidth = true,
                testTag = ACCOUNT_SWITCH_KEEP_LOCAL_TAG,
            )
            // Picking this records REPLACE_FROM_CLOUD, which also switches the footer to its
            // destructive label and style.
            TangleInputOption(
                type = TangleInputOptionType.Radio,
                label = LibraryConflictTexts.replaceWithLibrary(newAccount),
                checked = selectedChoice == Choice.REPLACE_FROM_CLOUD,
                onChange = { selectedChoice = Choice.REPLACE_FROM_CLOUD },
                description = LibraryConflictTexts.replaceBody(
                    libraryOwner = previousAccount,
                    signedInAs = newAccount,
                ),
                size = TangleInputSize.Small,
                enabled = !uiState.applying,
                fillWidth = true,
                testTag = ACCOUNT_SWITCH_REPLACE_TAG,
            )
        }
    }
}

/**
 * The other tags are built from this root plus a colon suffix, for example
 * "ui-shell:account-switch-dialog:confirm"; UI tests that find nodes by tag depend on these exact
 * strings.
 */
private const val ACCOUNT_SWITCH_DIALOG_TEST_TAG: String = "ui-shell:account-switch-dialog"
private const val DIALOG_CONFIRM_TAG: String = "$ACCOUNT_SWITCH_DIALOG_TEST_TAG:confirm"
private const val DIALOG_NOT_NOW_TAG: String = "$ACCOUNT_SWITCH_DIALOG_TEST_TAG:not-now"
private const val ACCOUNT_SWITCH_KEEP_LOCAL_TAG: String = "$ACCOUNT_SWITCH_DIALOG_TEST_TAG:keep"
private const val ACCOUNT_SWITCH_REPLACE_TAG: String = "$ACCOUNT_SWITCH_DIALOG_TEST_TAG:replace"
