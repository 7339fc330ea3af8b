/*
 * Renders the fediverse handle settings section from a HandleSettingsState and reports every user
 * intent through callbacks without changing any state itself. InboxHandleSettings chooses one of
 * four contents in priority order: a signed-out note, a no-host note, the existing handle, or the
 * chooser. HandleChooser holds the draft field and the claim button. The turn-off confirmation
 * dialog sits outside the section and opens only when the state marks confirmation in progress and
 * a handle exists. Test tags starting with "inbox:" mark the field, buttons, address and dialog.
 */
package com.velnoro.app.ui.shell.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Text field for a new fediverse handle, its hint or validation error, and the button that
 * claims it. A failed claim is announced politely as a live-region sentence under the field.
 */
@Composable
fun HandleChooser(
    state: HandleSettingsState,
    onDraftChange: (String) -> Unit,
    onChoose: () -> Unit,
) {
    // The field is disabled while a claim is saving, so the draft cannot change mid-request. When
    // state.error is non-null it replaces the hint as supporting text. The keyboard's IME action
    // calls the same onChoose callback as the button.
    TangleInputText(
        value = state.draft,
        onValueChange = onDraftChange,
        onClear = { onDraftChange("") },
        placeholder = "name",
        modifier = Modifier.fillMaxWidth().testTag("inbox:handle-field"),
        label = "Handle",
        supportingText = state.error
            ?: "Up to 30 lowercase letters, numbers or _. You can’t change it later.",
        isError = state.error != null,
        enabled = !state.saving,
        onImeAction = onChoose,
    )
    // Reading state.error once into a local lets the null check below cover the exact value passed
    // to TangleText.
    val claimError = state.error
    // The error therefore appears twice, as the field's supporting text and as this caption. Only
    // the caption is a polite live region, so accessibility services announce a new error without
    // interrupting speech.
    if (claimError != null) {
        TangleText(
            text = claimError,
            style = TangleDesignSystem.typography.caption,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
    TangleText(
        text = "Fediverse accounts you already follow will see this handle follow them.",
        color = DesignColors.DarkTheme.DarkPrimary.tone4,
    )
    // The button is enabled only when the draft has non-whitespace text: "  " disables it, while
    // "ab" enables it. It shows a loading state for as long as state.saving is true.
    TangleButton(
        label = "Choose handle",
        onClick = onChoose,
        modifier = Modifier.testTag("inbox:handle-choose"),
        leadingIcon = null,
        trailingIcon = null,
        enabled = state.draft.isNotBlank(),
        loading = state.saving,
    )
}

/**
 * Settings section for the optional fediverse handle.
 *
 * Everything is derived from [state]: the section explains why no handle is available (signed out,
 * or the server offers none), shows the handle chooser, or shows the chosen handle with
 * "Turn off handle", which asks for confirmation in a dialog.
 */
@Composable
fun InboxHandleSettings(
    state: HandleSettingsState,
    actions: HandleSettingsActions,
    modifier: Modifier = Modifier,
) {
    // Spacing and the muted colour are read once and reused by every explanatory line in the
    // branches below.
    val spacing = TangleDesignSystem.spacing
    val muted = DesignColors.DarkTheme.DarkPrimary.tone4

    // The caller's modifier goes on the section, with the section's test tag added to it.
    TangleSection("Fediverse handle", modifier.testTag("inbox:handle-section"), false) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing.space12),
            horizontalAlignment = Alignment.Start,
        ) {
            // A local copy lets the handle != null branch use handle as non-null.
            val handle = state.handle
            // The branches are checked in order, so signedOut wins even when a handle exists, and
            // a null host hides any handle. For example, signedOut false, host set and handle null
            // falls through to the chooser.
            when {
                state.signedOut -> TangleText(
                    text = "Sign in to choose a fediverse handle.",
                    color = muted,
                )
                state.host == null -> TangleText(
                    text = "This Tangle server doesn’t offer fediverse handles yet.",
                    color = muted,
                )
                handle != null -> {
                    // SelectionContainer lets the user select and copy the address text.
                    SelectionContainer {
                        TangleText(
                            text = handle.address,
                            modifier = Modifier.testTag("inbox:handle-address"),
                            style = TangleDesignSystem.typography.body,
                        )
                    }
                    TangleText(
                        text = "Fediverse accounts you follow see this handle follow them.",
                        color = muted,
                    )
                    // Tapping only sends onTurnOff. The dialog appears after the state sets
                    // confirmingOff.
                    TangleButton(
                        label = "Turn off handle",
                        onClick = actions.onTurnOff,
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Destructive,
                        modifier = Modifier.testTag("inbox:handle-turn-off"),
                        leadingIcon = null,
                        trailingIcon = null,
                    )
                }
                else -> {
                    TangleText(
                        text = "Follow fediverse accounts as yourself. They see your handle follow them, " +
                            "and accounts that approve their followers can let you in.",
                        color = muted,
                    )
                    HandleChooser(state = state, onDraftChange = actions.onDraftChange, onChoose = actions.onChoose)
                }
            }
        }
    }

    // This is read again because the earlier local exists only inside the Column lambda.
    val handle = state.handle
    // Both conditions are required. If handle turns null while confirmingOff is still true, the
    // dialog disappears.
    if (state.confirmingOff && handle != null) {
        // A dismiss request from outside the dialog and the Cancel button both send
        // onCancelTurnOff. The primary button shows loading while state.turningOff is true. The
        // title comes from InboxStrings.turnOffPrompt applied to the handle address.
        TangleDialog(
            header = TangleDialogHeader(
                title = InboxStrings.turnOffPrompt(handle.address),
                subtitle = "Tangle unfollows every fediverse account you follow with it and deletes the " +
                    "handle. They stay in your Chorus feed, which then reads only what they post " +
                    "publicly. For 30 days the handle stays yours: you can choose it again, and " +
                    "nobody else can.",
            ),
            onDismissRequest = actions.onCancelTurnOff,
            modifier = Modifier.testTag("inbox:handle-turn-off-dialog"),
            width = TangleDialogWidth.Standard,
            bodyMode = TangleDialogBodyMode.None,
            footer = TangleDialogFooter(
                primaryLabel = "Turn off",
                onPrimary = actions.onConfirmTurnOff,
                primaryDestructive = true,
                primaryLoading = state.turningOff,
                dismissLabel = "Cancel",
                onDismiss = actions.onCancelTurnOff,
                primaryModifier = Modifier.testTag("inbox:handle-turn-off-confirm"),
            ),
        )
    }
}
