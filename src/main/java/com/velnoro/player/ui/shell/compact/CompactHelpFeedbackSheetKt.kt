/*
 * Shows a bottom sheet with three action rows for giving feedback, joining a community server and
 * visiting the website. Closing the scaffold or tapping any row ends in the caller's single
 * onDismiss callback, so the caller only has to hide the sheet when that callback fires.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.app.BrowserLauncher
import com.velnoro.p3.ui.designsystem.AppDesignSystem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.ui.shell.compact.select.CompactSheetActionRow

@Composable
internal fun CompactHelpFeedbackSheet(onDismiss: () -> Unit) {
    // onClose reuses onDismiss, so the scaffold's own close and every row end the sheet the same
    // way; the test tag lets UI tests locate the sheet, and its height setting is
    // CompactSheetHeight.Content.
    CompactSheetScaffold(
        onClose = onDismiss,
        modifier = Modifier.testTag("compact-help-feedback-sheet"),
        height = CompactSheetHeight.Content,
    ) {
        // Rows stack from the top, start-aligned, inset by the design system's horizontal padding.
        Column(
            modifier = Modifier.padding(horizontal = AppDesignSystem.spacing.horizontalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each action opens its link in the browser, then dismisses the sheet.
            CompactSheetActionRow(
                label = "Give feedback",
                icon = AppIcons.chatDots(),
                onClick = {
                    BrowserLauncher.openHttpUrl("https://forms.example/feedback-form")
                    onDismiss()
                },
            )
            CompactSheetActionRow(
                label = "Join Our Discord",
                icon = AppIcons.discordLogo(),
                onClick = {
                    BrowserLauncher.openHttpUrl("https://www.app.example/discord-invite")
                    onDismiss()
                },
            )
            // The website row has no path on its address, unlike the two rows above it.
            CompactSheetActionRow(
                label = "Visit website",
                icon = AppIcons.arrowSquareOut(),
                onClick = {
                    BrowserLauncher.openHttpUrl("https://www.app.example")
                    onDismiss()
                },
            )
        }
    }
}
