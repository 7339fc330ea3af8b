/*
 * Bundles three callbacks, one of which receives the edited code text.
 */
package com.velnoro.p3.ui.shell.settings.actions

data class SettingsBrowserExtensionActions(
    val onConnectThisBrowser: () -> Unit,
    val onCodeChange: (String) -> Unit,
    val onApproveCode: () -> Unit,
)
