/*
 * Supplies a placeholder dialog body that tells the user a sidebar workflow is not available yet.
 * It is exposed as a composable lambda so callers can pass it as dialog content.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText

object SidebarWipDialogContent {
    /**
     * Because this is created once with the object, every caller gets the same lambda instance.
     */
    val wipDialogLambda: @Composable () -> Unit = { WipDialog() }

    @Composable
    private fun WipDialog() {
        val style = TangleDesignSystem.typography.dialogBody()
        val color = DesignColors.DarkTheme.DarkPrimary.instance.tone4
        TangleText(
            text = "This workflow is not available yet.",
            modifier = Modifier.testTag("ui-shell:sidebar-wip-dialog"),
            style = style,
            color = color,
        )
    }
}
