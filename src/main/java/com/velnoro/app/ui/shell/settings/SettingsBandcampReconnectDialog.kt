/*
 * Renders the Bandcamp import dialog, which offers a public-profile username and, when full access
 * is supported, a Subsonic username and password. The caller owns all state. Every edit builds a
 * copy of BandcampConnectDialogState and passes it to onChange, while BandcampConnectDialogStatus
 * supplies read-only flags for support, connection, import progress and errors. The readiness
 * predicates combine these to decide whether Import is enabled, and the same canImport check
 * guards both the footer button and the keyboard action. When full access is unsupported, the
 * dialog shows the profile field directly instead of two collapsible checkbox sections.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.velnoro.app.BrowserLauncher
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.shell.sourcecontract.BandcampImportMethod
import com.velnoro.p3.ui.shell.sourcecontract.BandcampImportMethods
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractCapabilities
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleInputGroup
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleKeyboardOptions
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.enterTransition
import com.velnoro.p3.ui.designsystem.tokens.exitTransition

/**
 * Full access is ready only when it is supported, its section is expanded, it is not already
 * connected, and both Subsonic fields are non-blank. Whitespace-only text counts as empty, so
 * username "a" with password " " gives false.
 */
internal fun isFullAccessReady(state: BandcampConnectDialogState, status: BandcampConnectDialogStatus): Boolean =
    status.isFullAccessSupported && state.fullAccessExpanded && !status.isFullAccessConnected &&
        state.subsonicUsername.isNotBlank() && state.subsonicPassword.isNotBlank()

/**
 * Without full-access support there are no sections to expand, so profileExpanded is ignored. For
 * example, unsupported, collapsed, not connected and username "x" gives true. With support, the
 * profile section must also be expanded.
 */
internal fun isProfileReady(state: BandcampConnectDialogState, status: BandcampConnectDialogStatus): Boolean =
    (state.profileExpanded || !status.isFullAccessSupported) && !status.isProfileConnected &&
        state.profileUsername.isNotBlank()

/**
 * Import needs at least one ready method and no import in progress, so the action stays blocked
 * while a previous import is loading.
 */
internal fun canImport(state: BandcampConnectDialogState, status: BandcampConnectDialogStatus): Boolean =
    !status.isImporting && (isFullAccessReady(state, status) || isProfileReady(state, status))

@Composable
internal fun ReconnectDialog(
    state: BandcampConnectDialogState,
    status: BandcampConnectDialogStatus,
    onChange: (BandcampConnectDialogState) -> Unit,
    onImport: () -> Unit,
    onDismiss: () -> Unit,
    animate: Boolean = false,
) {
    // This lambda is shared by the footer button and the IME action of each section's last field,
    // so pressing Enter rechecks readiness instead of importing unconditionally.
    val onConfirm = { if (canImport(state, status)) onImport() }
    TangleDialog(
        header = TangleDialogHeader(
            title = "Import your Bandcamp",
            subtitle = "Two ways to connect. Use one or both with the same Bandcamp account.",
        ),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Standard,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Import",
            onPrimary = onConfirm,
            primaryEnabled = canImport(state, status),
            primaryLoading = status.isImporting,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("settings:bandcamp-connect-dialog"),
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.large),
        ) {
            // With full-access support, each method gets its own checkbox section that shows its
            // own error. Otherwise only the profile field and its error appear, with no checkbox.
            if (status.isFullAccessSupported) {
                // Toggling the checkbox writes profileExpanded back through onChange, and the
                // section keeps no state of its own.
                BandcampConnectSection(
                    method = BandcampImportMethods.publicProfile,
                    expanded = state.profileExpanded,
                    connected = status.isProfileConnected,
                    error = status.profileError,
                    onExpandedChange = { onChange(state.copy(profileExpanded = it)) },
                    testTag = "settings:bandcamp-connect-dialog:profile",
                    animate = animate,
                ) {
                    ProfileFields(state, onChange, onConfirm)
                }
                BandcampConnectSection(
                    method = BandcampImportMethods.subsonic,
                    expanded = state.fullAccessExpanded,
                    connected = status.isFullAccessConnected,
                    error = status.fullAccessError,
                    onExpandedChange = { onChange(state.copy(fullAccessExpanded = it)) },
                    testTag = "settings:bandcamp-connect-dialog:full-access",
                    animate = animate,
                ) {
                    FullAccessSubsonicFields(state, onChange, onConfirm)
                }
            } else {
                ProfileFields(state, onChange, onConfirm)
                // In this branch the profile error is always visible below the field. In the
                // sectioned layout, it appears only while the profile section is expanded and not
                // connected.
                status.profileError?.let {
                    ErrorText(it)
                }
            }
        }
    }
}

/**
 * Lays out one import method from top to bottom: a checkbox that expands the method, then either a
 * "Connected." note or the animated fields with any error, and finally the method's supported and
 * unsupported capabilities. The outer test tag comes from method.id, and the checkbox tag comes
 * from the caller.
 */
@Composable
private fun BandcampConnectSection(
    method: BandcampImportMethod,
    expanded: Boolean,
    connected: Boolean,
    error: String?,
    onExpandedChange: (Boolean) -> Unit,
    testTag: String,
    animate: Boolean,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("bandcamp-import-method:${method.id}"),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
    ) {
        TangleInputGroup(fullWidth = true) {
            // A connected method stays checked and cannot be toggled.
            TangleInputOption(
                type = TangleInputOptionType.Checkbox,
                label = method.title,
                checked = expanded || connected,
                onChange = onExpandedChange,
                modifier = Modifier.testTag(testTag),
                description = method.description,
                enabled = !connected,
            )
        }
        // Once connected, the fields and error are hidden whatever the expanded flag holds. The
        // checkbox is also disabled, so this state cannot be toggled back from the dialog.
        if (connected) {
            TangleText(
                "Connected.",
                style = TangleDesignSystem.typography.bodySmall,
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
            )
        } else {
            // Fields are only hidden, never removed from the caller's state, so text typed before
            // collapsing is still there on re-expanding. The animate flag is passed to both
            // transition builders.
            AnimatedVisibility(
                visible = expanded,
                enter = enterTransition(animate),
                exit = exitTransition(animate),
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
                ) {
                    content()
                    // The error sits inside the animated column, so it hides together with the
                    // fields when the section collapses.
                    error?.let { ErrorText(it) }
                }
            }
        }

        // Capabilities are drawn in every state, including connected and collapsed.
        SourceContractCapabilities(
            supported = method.supported,
            unsupported = method.unsupported,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun ErrorText(message: String) {
    TangleText(
        message,
        style = TangleDesignSystem.typography.bodySmall,
        color = DesignColors.DarkTheme.DarkTertiary.tone3,
    )
}

/**
 * The username is typed after a fixed bandcamp.com URL prefix. Clearing sets it to an empty
 * string, which makes isProfileReady false. isError is fixed to false because errors are shown as
 * separate text by the callers.
 */
@Composable
private fun ProfileFields(
    state: BandcampConnectDialogState,
    onChange: (BandcampConnectDialogState) -> Unit,
    onImeAction: () -> Unit,
) {
    TangleInputText(
        value = state.profileUsername,
        onValueChange = { onChange(state.copy(profileUsername = it)) },
        onClear = { onChange(state.copy(profileUsername = "")) },
        placeholder = "username",
        leadingText = TangleLeadingText.LeadingTextLarge("https://bandcamp.com/"),
        accessibleLabel = "Bandcamp username",
        isError = false,
        keyboardOptions = TangleKeyboardOptions.AsciiOptions,
        onImeAction = onImeAction,
    )
}

/**
 * Shows instructions, a button that opens Bandcamp settings, and then the username and password
 * fields. Only the password field receives onImeAction, so the keyboard action on the username
 * field does not trigger an import.
 */
@Composable
private fun FullAccessSubsonicFields(
    state: BandcampConnectDialogState,
    onChange: (BandcampConnectDialogState) -> Unit,
    onImeAction: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
    ) {
        TangleText(
            "In your Bandcamp fan settings, find Subsonic and select Generate. Then paste the username and password here.",
            style = TangleDesignSystem.typography.bodySmall,
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
        )
        SubsonicSetupHint()
        TangleInputText(
            value = state.subsonicUsername,
            onValueChange = { onChange(state.copy(subsonicUsername = it)) },
            onClear = { onChange(state.copy(subsonicUsername = "")) },
            placeholder = "Username",
            leadingText = TangleLeadingText.DefaultMedium,
            label = "Username",
            keyboardOptions = TangleKeyboardOptions.AsciiOptions,
        )
        TangleInputText(
            value = state.subsonicPassword,
            onValueChange = { onChange(state.copy(subsonicPassword = it)) },
            onClear = { onChange(state.copy(subsonicPassword = "")) },
            placeholder = "Password",
            leadingText = TangleLeadingText.DefaultMedium,
            label = "Password",
            isPassword = true,
            keyboardOptions = TangleKeyboardOptions.AsciiOptions,
            onImeAction = onImeAction,
        )
    }
}

/** Opens Bandcamp's fan settings, where the Subsonic username and password are generated. */
@Composable
private fun SubsonicSetupHint() {
    // The click opens a fixed URL through BrowserLauncher and does not touch dialog state, so the
    // typed credentials are kept.
    TangleButton(
        text = "Open Bandcamp settings",
        onClick = { BrowserLauncher.open("https://bandcamp.com/settings") },
        appearance = TangleButtonAppearance.Tonal,
    )
}
