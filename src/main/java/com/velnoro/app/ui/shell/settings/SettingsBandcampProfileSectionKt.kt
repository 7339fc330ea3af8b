/*
 * Renders a settings section for linking a public profile by username, or nothing when full access
 * is Disconnected. When the state already holds a profile username, it shows that profile, and it
 * offers a Disconnect button only while full access is Connected. Otherwise it shows a username
 * field with a Connect button. The typed text lives locally and is trimmed before being handed to
 * actions.onConnect. Errors and the connecting flag come from state.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.app.ui.screens.sources.BandcampConnectionsUiState
import com.velnoro.p3.ui.shell.sourcecontract.BandcampImportMethods
import com.velnoro.tangle.platform.BandcampAuthState
import com.velnoro.tangle.platform.BandcampProfileConnectError

@Composable
fun SettingsBandcampProfileSection(
    state: BandcampConnectionsUiState,
    actions: SettingsBandcampProfileActions,
    modifier: Modifier = Modifier,
) {
    // The section is not shown at all in this full-access state.
    if (state.fullAccess.state is BandcampAuthState.Disconnected) return
    // Any state other than Connected leaves this false, which hides Disconnect on a linked
    // profile.
    val connected = state.fullAccess.state is BandcampAuthState.Connected
    TangleSection(
        title = "Public profile",
        modifier = modifier.fillMaxWidth().testTag("settings:bandcamp-profile"),
        true,
    ) {
        val username = state.profileUsername
        // The presence of a profile username alone picks the branch, independent of the
        // full-access state.
        if (username != null) {
            // Passing null makes ProfileConnected omit the Disconnect button entirely.
            ProfileConnected(username, if (connected) actions.onDisconnect else null)
        } else {
            ProfileSignIn(state, actions)
        }
    }
}

@Composable
private fun ProfileConnected(username: String, onDisconnect: (() -> Unit)?) {
    Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium)) {
        SecondaryProfileText(ConnectionMessages.connectedText(username))
        BandcampMethodCapabilities(BandcampImportMethods.publicProfile)
        onDisconnect?.let { disconnect ->
            TangleButton(
                text = "Disconnect",
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                onClick = disconnect,
                modifier = Modifier.testTag("settings:bandcamp-profile:disconnect"),
            )
        }
    }
}

@Composable
private fun ProfileSignIn(state: BandcampConnectionsUiState, actions: SettingsBandcampProfileActions) {
    // Starts empty and survives configuration changes; the field holds the raw, untrimmed text.
    var username by rememberSaveable { mutableStateOf("") }
    // For example, "   " gives false, and any text gives false while a connect is in flight.
    val canSubmit = username.isNotBlank() && !state.profileConnecting
    // The guard is repeated here because the Enter key path does not go through the button's
    // enabled flag. For example, " alice " is sent as "alice".
    val onConnect = { if (canSubmit) actions.onConnect(username.trim()) }
    Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium)) {
        SecondaryProfileText("Enter your username. No sign-in needed.")
        BandcampMethodCapabilities(BandcampImportMethods.publicProfile)
        // Every edit also reports onInputChange.
        renderBandcampUsernameField(username, { username = it; actions.onInputChange() }, onEnterPressed = onConnect)
        state.profileError?.let { error ->
            TangleText(ConnectionMessages.errorText(error), color = DesignColors.DarkTheme.DarkTertiary.instance.tone3, style = TangleDesignSystem.typography.bodySmall)
        }
        TangleButton(text = "Connect", onClick = onConnect, enabled = canSubmit, loading = state.profileConnecting,
            modifier = Modifier.testTag("settings:bandcamp-profile:connect"))
    }
}

@Composable
private fun SecondaryProfileText(text: String) {
    TangleText(text = text, color = DesignColors.DarkTheme.DarkPrimary.instance.tone4, style = TangleDesignSystem.typography.labelSmall)
}
