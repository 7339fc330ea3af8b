/*
 * Builds the Privacy settings page from the caller's analytics flag and callbacks, and holds no
 * state of its own. renderPrivacyPage reads the shell chrome from a composition local. Compact
 * chrome delegates to CompactPrivacyContent. Any other chrome wraps renderPrivacyContent in a
 * TangleSection, which shows the analytics switch in an input group followed by the usage-data
 * disclosure. Both branches put the same test tags on the switch and the policy link, so UI tests
 * find them under either chrome.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.components.TangleInputGroup
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.p3.ui.shell.privacy.CompactPrivacyContent
import com.velnoro.p3.ui.shell.privacy.UsageDataDisclosureContent

/**
 * Renders the Privacy settings page; the compact shell chrome uses its own
 * compact layout, any other chrome a titled section.
 */
@Composable
fun renderPrivacyPage(
    enabled: Boolean,
    onAnalyticsChange: (Boolean) -> Unit,
    onPolicyClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only ShellChrome.Compact is matched; every other chrome value takes the section branch.
    if (ShellChromeLocals.current == ShellChrome.Compact) {
        CompactPrivacyContent(
            checked = enabled,
            onCheckedChange = onAnalyticsChange,
            onPrivacyPolicyClick = onPolicyClick,
            modifier = modifier,
            checkboxTestTag = "ui-shell:settings:privacy:analytics-switch",
            privacyPolicyModifier = Modifier.testTag("ui-shell:settings:privacy:policy-link"),
        )
    } else {
        TangleSection("", modifier, false, false) {
            renderPrivacyContent(
                onPolicyClick = onPolicyClick,
                enabled = enabled,
                onAnalyticsChange = onAnalyticsChange,
            )
        }
    }
}

@Composable
private fun ColumnScope.renderPrivacyContent(
    onPolicyClick: () -> Unit,
    enabled: Boolean,
    onAnalyticsChange: (Boolean) -> Unit,
) {
    // Only the switch sits inside the input group; the disclosure follows it in the same column,
    // outside the group.
    TangleInputGroup {
        renderAnalyticsSwitch(enabled = enabled, onChange = onAnalyticsChange)
    }

    // The policy-link test tag goes on the button modifier, while the outer modifier only makes
    // the disclosure fill the width.
    UsageDataDisclosureContent(
        onPrivacyPolicyClick = onPolicyClick,
        modifier = Modifier.fillMaxWidth(),
        privacyPolicyButtonModifier = Modifier.testTag("ui-shell:settings:privacy:policy-link"),
    )
}

@Composable
private fun ColumnScope.renderAnalyticsSwitch(
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The displayed state comes from checked, which follows the caller's enabled value.
    TangleInputOption(
        type = TangleInputOptionType.Switch,
        label = "Share anonymous usage data",
        checked = enabled,
        onChange = onChange,
        description = "Help us improve Tangle.",
        testTag = "ui-shell:settings:privacy:analytics-switch",
    )
}
