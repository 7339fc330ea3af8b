package com.velnoro.p3.ui.shell.sourcecontract

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.app.ui.shell.settings.ConnectionMessages
import com.velnoro.app.ui.shell.settings.FanSettingsLink
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonConfig
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleKeyboardOptions
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTextField
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** The Bandcamp connect surface: two separate method sections (public profile and
 *  Subsonic), each with its own capability block and its own input. Once a method is
 *  connected, its input is replaced by a short connected text. */
@Composable
internal fun BandcampConnectMethods(
    uiModel: SourceContractUiModel,
    subsonicModel: BandcampSubsonicUiModel,
    callbacks: SourceContractCallbacks,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // Compact surfaces use tighter spacing between the two method sections.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(
            if (compact) TangleDesignSystem.spacing.space24 else TangleDesignSystem.spacing.space32,
        ),
    ) {
        BandcampMethodSection(
            method = BandcampImportMethods.publicProfile,
            compact = compact,
            content = {
                val connectedUsername = uiModel.bandcampProfileConnectedUsername
                if (connectedUsername != null) {
                    // Any non-null username counts as connected and replaces the input, whatever
                    // the other profile fields hold.
                    ConnectedText(ConnectionMessages.connectedText(connectedUsername))
                } else {
                    ProfileInput(uiModel, callbacks, compact)
                }
            },
        )

        BandcampMethodSection(
            method = BandcampImportMethods.subsonic,
            compact = compact,
            content = {
                if (subsonicModel.connected) {
                    // The Subsonic connected text is fixed and does not name the account.
                    ConnectedText("Signed in with Subsonic. Tangle keeps this sign-in on this device and doesn\u2019t sync it.")
                } else {
                    SubsonicInput(subsonicModel, callbacks, compact)
                }
            },
        )
    }
}

/** One method section: a title and description header, the method's own capability
 *  block, then [content]. The section is tagged with the method's key so each
 *  section can be found on its own. */
@Composable
private fun BandcampMethodSection(
    method: BandcampImportMethod,
    compact: Boolean,
    content: @Composable () -> Unit,
) {
    // Each section is tagged with its method's key so tests can find the profile and Subsonic
    // sections apart.
    Column(
        modifier = Modifier.fillMaxWidth().testTag(ImportMethodKeys.keyFor(method)),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4)) {
            TangleText(
                text = method.title,
                style = if (compact) {
                    TangleDesignSystem.typography.bodyStrong
                } else {
                    TangleDesignSystem.typography.title
                },
                color = DesignColors.DarkPrimary.tone1,
            )
            TangleText(
                text = method.description,
                style = TangleDesignSystem.typography.caption,
                color = DesignColors.DarkPrimary.tone4,
            )
        }

        // Compact surfaces get the card form of the capability block.
        if (compact) {
            // Both branches receive the same supported and unsupported lists. Only the
            // presentation differs.
            CompactCapabilityCard(
                supported = method.supported,
                unsupported = method.unsupported,
            )
        } else {
            SourceContractCapabilities(
                supported = method.supported,
                unsupported = method.unsupported,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        content()
    }
}

/** The profile input. Compact renders the username input plus a full-width action
 *  button; otherwise the [SourceContract.BandcampSourceAction] card is used. Both
 *  fire the same guarded source action. */
@Composable
private fun ProfileInput(
    uiModel: SourceContractUiModel,
    callbacks: SourceContractCallbacks,
    compact: Boolean,
) {
    // Loading is part of this check, so Enter in the username field cannot start a second import
    // while one is running, even where the visible button is still enabled.
    val canConnect = uiModel.sourceActionEnabled &&
        !uiModel.bandcampActionLoading &&
        uiModel.bandcampUsername.isNotBlank()
    val connect = {
        if (canConnect) callbacks.onSourceAction()
    }
    if (compact) {
        Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12)) {
            CompactBandcampUsername(
                value = uiModel.bandcampUsername,
                errorText = uiModel.bandcampErrorText,
                onValueChange = callbacks.onBandcampUsernameChange,
                onConnect = connect,
            )
            // When the model gives no label, the button falls back to "Import".
            TangleButton(
                text = uiModel.actionLabel ?: "Import",
                onClick = connect,
                modifier = Modifier.fillMaxWidth(),
                size = TangleButtonSize.Medium,
                enabled = canConnect,
                loading = uiModel.bandcampActionLoading,
            )
        }
    } else {
        // The card receives an enabled flag without the loading term. The shared connect lambda
        // still checks canConnect, so a tap during loading does nothing.
        BandcampSourceAction(
            username = uiModel.bandcampUsername,
            errorText = uiModel.bandcampErrorText,
            // The card's enabled state leaves out the loading flag; loading is passed separately.
            enabled = uiModel.sourceActionEnabled &&
                uiModel.bandcampUsername.isNotBlank(),
            loading = uiModel.bandcampActionLoading,
            label = uiModel.actionLabel,
            true,
            onUsernameChange = callbacks.onBandcampUsernameChange,
            onAction = connect,
        )
    }
}

@Composable
private fun ConnectedText(text: String) {
    // Shown in place of the section's input once the method is connected.
    TangleText(
        text = text,
        style = TangleDesignSystem.typography.caption,
        color = DesignColors.DarkPrimary.tone4,
    )
}

/** The Subsonic sign-in: the fan settings link, then username and password fields.
 *  Compact surfaces submit with a full-width button below the fields; otherwise the
 *  password field carries the connect button. A connect error is shown under the
 *  fields. */
@Composable
private fun SubsonicInput(
    subsonicModel: BandcampSubsonicUiModel,
    callbacks: SourceContractCallbacks,
    compact: Boolean,
) {
    var username by rememberSaveable { mutableStateOf("") }
    // The password is held with plain remember, so it is dropped when the activity is recreated or
    // the process is restored, while the username (rememberSaveable) survives. Switching it to
    // rememberSaveable would keep the password in saved instance state.
    var password by remember { mutableStateOf("") }

    // This is recomputed on every recomposition. Blank-only input never enables connect, and a
    // request already in flight blocks a second submit.
    val canConnect = username.isNotBlank() && password.isNotBlank() && !subsonicModel.connecting

    // Shared by the connect buttons and the password field's Enter key; submits only
    // when the form can connect.
    val connect = {
        if (canConnect) callbacks.onConnectBandcampSubsonic(username.trim(), password)
    }

    Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12)) {
        // The fan settings link comes before the fields because the placeholders point the user
        // there for these credentials.
        FanSettingsLink()
        // While a connect is in progress, both fields are read-only, so the values being submitted
        // cannot change under the request. Connect trims only the username; the password is sent
        // exactly as typed.
        TangleTextField(
            value = username,
            onValueChange = { username = it },
            { username = "" },
            placeholder = "From your fan settings",
            leadingText = TangleLeadingText.LeadingTextLarge("Username"),
            modifier = Modifier.testTag("bandcamp-import-subsonic-username"),
            accessibleLabel = "Subsonic username",
            enabled = !subsonicModel.connecting,
            keyboardOptions = TangleKeyboardOptions.asciiOptions,
        )
        // Enter here submits through the same guarded connect used by the buttons, so it follows
        // the same blank and in-flight rules.
        TangleTextField(
            value = password,
            onValueChange = { password = it },
            { password = "" },
            placeholder = "From your fan settings",
            leadingText = TangleLeadingText.LeadingTextLarge("Password"),
            modifier = Modifier.testTag("bandcamp-import-subsonic-password"),
            accessibleLabel = "Subsonic password",
            isPassword = true,
            enabled = !subsonicModel.connecting,
            keyboardOptions = TangleKeyboardOptions.asciiOptions,
            onImeAction = connect,
            action = if (compact) {
                // Compact layouts drop the in-field button because a full-width Connect button is
                // drawn below the error text. Adding one here would show two submit controls.
                null
            } else {
                TangleButtonConfig(
                    label = "Connect",
                    onClick = connect,
                    null,
                    enabled = canConnect,
                    loading = subsonicModel.connecting,
                )
            },
        )
        // The error is shown in both layouts, between the fields and any compact button. A null
        // error takes no space.
        subsonicModel.errorText?.let { errorText ->
            TangleText(
                text = errorText,
                style = TangleDesignSystem.typography.caption,
                color = DesignColors.DarkTertiary.tone3,
            )
        }
        // This is the counterpart of the null primaryButton above. Exactly one Connect button
        // exists per layout.
        if (compact) {
            TangleButton(
                text = "Connect",
                onClick = connect,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("bandcamp-import-subsonic-connect"),
                size = TangleButtonSize.Medium,
                enabled = canConnect,
                loading = subsonicModel.connecting,
            )
        }
    }
}
