/*
 * Provides one shared composable lambda, run inside a ColumnScope, that draws the "Request a
 * platform" sidebar entry as a SettingsNavItem with an external trailing marker and a test tag.
 * Clicking it calls openRequestForm, which passes a fixed form address to BrowserLauncher.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.app.BrowserLauncher
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/** Composable-lambda singletons extracted from the settings sidebar content. */
object SettingsSidebarSingletons {
    /**
     * Kept private with no parameters so the nav item's onClick can take it as a plain function
     * reference.
     */
    private fun openRequestForm() {
        // Opening is left to BrowserLauncher; no result or failure is checked here.
        BrowserLauncher.openUrl("https://forms.example/request-platform")
    }

    /** The trailing "Request a platform" sidebar nav item (opens the request form). */
    internal val content: @Composable ColumnScope.() -> Unit = {
        val icon = AppIcons.plus
        val compact = LocalShellChrome.current == ShellChrome.Compact
        val trailing = SettingsItemTrailingType.External
        SettingsNavItem(
            label = "Request a platform",
            modifier = Modifier.testTag("ui-shell:settings:request-platform"),
            onClick = ::openRequestForm,
            icon = icon,
            trailingType = trailing,
        )
    }
}
