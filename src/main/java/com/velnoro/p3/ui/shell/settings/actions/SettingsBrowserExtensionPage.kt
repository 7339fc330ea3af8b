/*
 * Renders the browser-extension settings screen from a BrowserExtensionUiState and sends taps and
 * typing back through SettingsBrowserExtensionActions, keeping no state of its own. The page
 * stacks up to three sections in order: an intro with the connected-browser status and any notice,
 * an optional "This computer" connect button, and manual code entry. A signed-out user sees only
 * the intro with a sign-in callout, because the page returns before the later sections.
 * ConnectedBrowsers picks one of four views from whether state.browsers is null, empty or filled
 * and whether loading failed. SecondaryText gives the supporting lines one muted body style.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleCallout
import com.velnoro.p3.ui.designsystem.components.TangleCalloutAppearance
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleKeyboardOptions
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.app.ui.shell.settings.BrowserExtensionUiState
import com.velnoro.p3.ui.testtags.TestTags

/**
 * Settings page for the browser extension. Lists the signed-in account's connected
 * extension installs (plus a transient notice), this-computer sign-in, and manual
 * code entry.
 */
@Composable
fun SettingsBrowserExtensionPage(
    signedIn: Boolean,
    state: BrowserExtensionUiState,
    actions: SettingsBrowserExtensionActions,
    showThisComputer: Boolean,
    modifier: Modifier = Modifier,
) {
    // The intro section is composed for signed-in and signed-out users alike, and the caller's
    // modifier carries the page's test tag.
    TangleSection(
        title = "",
        modifier = modifier.testTag("settings:browser-extension"),
        false,
        false,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium)) {
            SecondaryText(
                "Tangle for Chrome, Edge and Firefox saves posts and pages to " +
                    "Tangle, adds Bandcamp releases to your playlists, and sends " +
                    "your purchases to your computer or phone.",
            )
            when {
                // When signed out, this callout replaces both the browser list and the notice, so
                // neither is read from state.
                !signedIn ->
                    TangleCallout(text = "Sign in to your Tangle account to connect a browser.")
                else -> {
                    ConnectedBrowsers(state)
                    // The notice appears only while state.notice is non-null; isError picks the
                    // Error appearance, and any other notice shows as Success.
                    state.notice?.let { notice ->
                        TangleCallout(
                            text = notice.text,
                            modifier = Modifier.testTag("settings:browser-extension:notice"),
                            appearance =
                                if (notice.isError) {
                                    TangleCalloutAppearance.Error
                                } else {
                                    TangleCalloutAppearance.Success
                                },
                        )
                    }
                }
            }
        }
    }

    // This return has to come after the intro section, so signed-out users still get the
    // description and callout but never the connect button or code entry.
    if (!signedIn) return

    // "This computer" is shown only when the account has no connected browsers, or when
    // they couldn't be loaded.
    if (showThisComputer && (state.browsers?.isEmpty() ?: state.loadFailed)) {
        // Worked cases for the condition above: browsers = [] shows it; browsers = null with
        // loadFailed = true shows it; browsers = null with loadFailed = false (still loading)
        // hides it; a non-empty list hides it whatever loadFailed is. showThisComputer = false
        // hides it in every case.
        TangleSection(title = "This computer", modifier = Modifier.fillMaxWidth(), true) {
            Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium)) {
                SecondaryText("Signs in the extension in your default browser. You confirm it there.")
                // The button is disabled while state.connecting is true, so a connect already
                // under way can't be started again from here.
                TangleButton(
                    label = "Connect browser extension",
                    onClick = actions.onConnectThisBrowser,
                    modifier = Modifier.testTag("settings:browser-extension:connect"),
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Filled,
                    tone = TangleButtonTone.Brand,
                    null,
                    null,
                    enabled = !state.connecting,
                )
            }
        }
    }

    // Every signed-in user gets code entry, whatever showThisComputer is and whatever state the
    // browser list is in.
    TangleSection(title = "Enter a code", modifier = Modifier.fillMaxWidth(), true) {
        // The extension shows a short-lived code when "Sign in with the Tangle app" is
        // picked there; this is where the signed-in person types it.
        Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium)) {
            SecondaryText(
                "Another browser or profile? Choose Sign in with the Tangle app in " +
                    "the extension, then type the code it shows.",
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each keystroke goes straight to onCodeChange, and clearing sends "" through the
                // same callback, so the code text lives only in the state holder. The field is
                // disabled while approving, and the keyboard action calls the same approve action
                // as the button.
                TangleInputText(
                    value = state.code,
                    onValueChange = actions.onCodeChange,
                    onClear = { actions.onCodeChange("") },
                    placeholder = "TNGL-XXXX",
                    leadingText = TangleLeadingText.DefaultMedium,
                    modifier = Modifier.weight(1f).testTag("settings:browser-extension:code"),
                    label = "Enter a code",
                    enabled = !state.approving,
                    keyboardOptions = TangleKeyboardOptions.asciiOptions,
                    onImeAction = actions.onApproveCode,
                )
                // For example, a code of "   " is blank and leaves the button disabled, and
                // "TNGL-AB12" leaves it disabled while approving is true.
                TangleButton(
                    label = "Connect",
                    onClick = actions.onApproveCode,
                    modifier = Modifier.testTag("settings:browser-extension:approve"),
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    null,
                    null,
                    enabled = state.code.isNotBlank() && !state.approving,
                )
            }
        }
    }
}

/** The account's connected extension installs. */
@Composable
private fun ConnectedBrowsers(state: BrowserExtensionUiState) {
    // Copying to a local val lets the compiler smart-cast devices to non-null in the branches
    // after the null checks.
    val devices = state.browsers
    when {
        // The failure check must come before the plain null check; in the other order a failed
        // load would show "Checking your browsers…" with no end.
        devices == null && state.loadFailed ->
            SecondaryText("Couldn't load your browsers. Check your connection.")
        // A null list without a failure is taken to mean the load is still in progress.
        devices == null -> SecondaryText("Checking your browsers…")
        // devices is known to be non-null here because both null cases have already been matched.
        devices.isEmpty() ->
            // The empty copy points at code entry, which is always shown below.
            TangleCallout(
                text = "No browser is connected yet. Install Tangle for your browser, " +
                    "then connect it here.",
            )
        else ->
            Column(
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
                horizontalAlignment = Alignment.Start,
            ) {
                TangleText(
                    text = "Connected browsers",
                    style = TangleDesignSystem.typography.title,
                    color = DesignColors.DarkTheme.DarkPrimary.tone1,
                )
                // Each install gets one row, tagged by its deviceId so tests can find a given
                // browser.
                devices.forEach { device ->
                    TangleText(
                        text = "✓ ${device.name}",
                        modifier =
                            Modifier.testTag(TestTags.browserExtension(device.deviceId)),
                        style = TangleDesignSystem.typography.body,
                        color = DesignColors.DarkTheme.DarkPrimary.tone1,
                    )
                }
            }
    }
}

/** A secondary, supporting line of copy. */
@Composable
private fun SecondaryText(text: String) {
    // Uses tone4, while headings and device rows use tone1, to mark this copy as secondary.
    TangleText(
        text = text,
        style = TangleDesignSystem.typography.body,
        color = DesignColors.DarkTheme.DarkPrimary.tone4,
    )
}
