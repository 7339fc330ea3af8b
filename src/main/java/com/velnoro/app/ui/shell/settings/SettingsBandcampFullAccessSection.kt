/*
 * Renders the Subsonic sign-in section of the settings screen, choosing what to show from the auth
 * state carried in the UI state object. The section draws nothing while disconnected. When
 * connected it shows status copy, the import capabilities, a fan-settings button, a Disconnect
 * button and, when a collection flag is present, a collection switch. Any other state shows a
 * sign-in form whose username and password live only in the form's own Compose state until they
 * are passed to the connect action. User events leave through the actions object, and the
 * rendering depends only on the UI state passed in.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.app.BrowserLauncher
import com.velnoro.tangle.platform.BandcampAuthState
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleKeyboardOptions
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.p3.ui.designsystem.components.TangleSwitch
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTextField
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.app.ui.screens.sources.BandcampFullAccessUiState
import com.velnoro.p3.ui.shell.sourcecontract.BandcampImportMethod
import com.velnoro.p3.ui.shell.sourcecontract.BandcampImportMethods
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractCapabilities

/**
 * Settings section for signing in to Bandcamp with Subsonic credentials.
 * Nothing is shown while the auth state is [BandcampAuthState.Disconnected].
 */
@Composable
fun SettingsBandcampFullAccessSection(
    uiState: BandcampFullAccessUiState,
    actions: SettingsBandcampFullAccessActions,
    modifier: Modifier = Modifier,
) {
    // Copying the state into a local val lets the compiler smart-cast it, which the early return
    // and the when branches below rely on, for example to read state.profile as Connected.
    val state = uiState.state
    // Returning here skips the whole TangleSection, so a disconnected account leaves no header and
    // no test tag in the tree.
    if (state is BandcampAuthState.Disconnected) return
    TangleSection(
        title = "Subsonic sign-in (beta)",
        modifier = modifier
            .fillMaxWidth()
            .testTag("settings:bandcamp-full-access"),
    ) {
        // Disconnected has already returned, so any state other than Connected reaches the sign-in
        // form.
        when (state) {
            is BandcampAuthState.Connected -> {
                FullAccessConnected(actions.onDisconnect)
                // A null flag hides the switch entirely, while false still shows it in the off
                // position.
                uiState.subsonicCollection?.let { subsonic ->
                    SubsonicCollectionSwitch(
                        checked = subsonic,
                        locked = uiState.subsonicCollectionLocked,
                        username = state.profile,
                        onCheckedChange = actions.onSubsonicCollectionChange,
                    )
                }
            }
            else -> FullAccessSignIn(uiState = uiState, actions = actions)
        }
    }
}

@Composable
private fun FullAccessConnected(onDisconnect: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12)) {
        SecondaryText("Signed in with Subsonic. Tangle keeps this sign-in on this device and doesn’t sync it.")
        // The connected view and the sign-in form both describe the publicProfile method, so the
        // listed capabilities stay the same before and after signing in.
        BandcampMethodCapabilities(BandcampImportMethods.publicProfile)
        FanSettingsLink()
        TangleButton(
            "Disconnect",
            onDisconnect,
            modifier = Modifier.testTag("settings:bandcamp-full-access:disconnect"),
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
            leadingIcon = null,
            icon = null,
        )
    }
}

/**
 * Switch for reading the collection through Bandcamp's music-server API.
 */
@Composable
private fun SubsonicCollectionSwitch(
    checked: Boolean,
    locked: Boolean,
    username: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = spacing.space16),
        horizontalArrangement = Arrangement.spacedBy(spacing.space16),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weight of 1f gives the text column all the width left over, so the switch keeps its
        // natural size at the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing.space4),
        ) {
            TangleText(
                text = "Read your collection through Bandcamp’s music-server API",
                style = TangleDesignSystem.typography.bodyStrong,
                color = DesignColors.Dark.Primary.tone1,
            )
            SecondaryText("Faster and more complete than reading the website. Uses your Subsonic login from Bandcamp’s fan settings.")
            // The caption text comes from the username and the locked flag, so it can change when
            // the switch is locked.
            TangleText(
                text = BandcampFullAccessCopy.subsonicCollectionSubtitle(username = username, locked = locked),
                style = TangleDesignSystem.typography.caption,
                color = DesignColors.Dark.Primary.tone4,
            )
        }
        // Locked keeps the switch on, but disabled so it cannot be flipped
        // off from here.
        TangleSwitch(
            checked = checked || locked,
            onCheckedChange = if (locked) null else onCheckedChange,
            enabled = !locked,
            testTag = "settings:bandcamp:subsonic-collection",
        )
    }
}

@Composable
private fun FullAccessSignIn(uiState: BandcampFullAccessUiState, actions: SettingsBandcampFullAccessActions) {
    // rememberSaveable keeps the username across activity recreation, but the password uses plain
    // remember, so it is not written to saved state and comes back empty after recreation.
    var username by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Both fields must hold a non-whitespace character and no request may be in flight, so a
    // username of three spaces, or any input while connecting, leaves submission off.
    val canSubmit = username.isNotBlank() && password.isNotBlank() && !uiState.connecting
    // The Connect button and the keyboard's IME action share this lambda, so both go through the
    // same canSubmit check, even if the IME action fires while the button is disabled.
    val submit = { if (canSubmit) actions.onConnect(username, password) }
    Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12)) {
        SecondaryText("Sign in with credentials from your Bandcamp fan settings.")
        BandcampMethodCapabilities(BandcampImportMethods.publicProfile)
        FanSettingsLink()
        // Every edit updates the local field and reports the change through onInputChange. The
        // field is disabled while connecting, so its text cannot change during a request.
        TangleTextField(
            value = username,
            onValueChange = {
                username = it
                actions.onInputChange()
            },
            onClear = { username = "" },
            label = "Username",
            leadingText = TangleLeadingText.DefaultMedium,
            modifier = Modifier.testTag("settings:bandcamp-full-access:username"),
            placeholder = "Username",
            enabled = !uiState.connecting,
            keyboardOptions = TangleKeyboardOptions.asciiOptions,
        )
        TangleTextField(
            value = password,
            onValueChange = {
                password = it
                actions.onInputChange()
            },
            onClear = { password = "" },
            label = "Password",
            leadingText = TangleLeadingText.DefaultMedium,
            modifier = Modifier.testTag("settings:bandcamp-full-access:password"),
            placeholder = "Password",
            enabled = !uiState.connecting,
            isPassword = true,
            keyboardOptions = TangleKeyboardOptions.asciiOptions,
            onImeAction = submit,
        )
        // The error line appears only when an error is set, and BandcampFullAccessCopy maps the
        // error to its display text.
        uiState.error?.let { error ->
            TangleText(
                text = BandcampFullAccessCopy.connectErrorText(error),
                style = TangleDesignSystem.typography.caption,
                color = DesignColors.Dark.Tertiary.tone3,
            )
        }
        // The button is enabled only when canSubmit is true and shows its loading state for as
        // long as the UI state reports connecting.
        TangleButton(
            "Connect",
            submit,
            modifier = Modifier.testTag("settings:bandcamp-full-access:connect"),
            leadingIcon = null,
            icon = null,
            enabled = canSubmit,
            loading = uiState.connecting,
        )
    }
}

@Composable
fun BandcampMethodCapabilities(method: BandcampImportMethod) {
    // The method's supported and unsupported entries go straight to the shared capabilities
    // component, stretched to full width.
    SourceContractCapabilities(method.supported, method.unsupported, Modifier.fillMaxWidth())
}

@Composable
fun FanSettingsLink() {
    // A small link-style button with an outward-arrow icon. It opens the fan settings page through
    // BrowserLauncher and leaves the sign-in state unchanged.
    TangleButton(
        "Open Bandcamp fan settings",
        onClick = { BrowserLauncher.open("https://bandcamp.com/settings?pane=fan") },
        modifier = Modifier.testTag("settings:bandcamp-full-access:fan-settings"),
        size = TangleButtonSize.Small,
        appearance = TangleButtonAppearance.Link,
        tone = TangleButtonTone.Neutral,
        leadingIcon = null,
        icon = AppIcons.arrowSquareOut,
    )
}

@Composable
private fun SecondaryText(text: String) {
    // Explanatory copy in body style with the muted tone4 colour, the same colour as the switch
    // caption.
    TangleText(
        text = text,
        style = TangleDesignSystem.typography.body,
        color = DesignColors.Dark.Primary.tone4,
    )
}
