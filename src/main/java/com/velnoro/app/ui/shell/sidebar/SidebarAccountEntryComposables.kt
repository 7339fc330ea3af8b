/*
 * Holds one composable lambda that shows a fixed message when login is unavailable.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Composable
import com.velnoro.p3.ui.designsystem.components.TangleText

internal object SidebarAccountEntryComposables {
    val loginErrorLambda: @Composable () -> Unit = {
        TangleText(text = "Login is unavailable. Close this dialog and try again.")
    }
}
