/*
 * Holds one composable lambda, built once with the object, that only renders MyPerksLoadingLead.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Composable

/** Composable-lambda singletons extracted from [SettingsDialogHost]. */
object SettingsDialogHostSingletons {
    val content: @Composable () -> Unit = {
        com.velnoro.payments.ui.shell.membership.MyPerksLoadingLead()
    }
}
