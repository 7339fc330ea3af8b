package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * The place of a pair's actions: [content] keeps its size, and [statusText] (what was decided,
 * or what is running) shows over it, in the settled tone once [isSettled].
 */
@Composable
internal fun SettledStatusSlot(statusText: String?, isSettled: Boolean, content: @Composable () -> Unit) {
    Box(contentAlignment = Alignment.CenterEnd) {
        content()
        if (statusText != null) {
            TangleText(
                text = statusText,
                style = TangleDesignSystem.typography.bodySmall,
                color = if (isSettled) DesignColors.DarkTheme.DarkSecondary.tone1 else DesignColors.DarkTheme.DarkPrimary.tone6,
                maxLines = 1,
            )
        }
    }
}
