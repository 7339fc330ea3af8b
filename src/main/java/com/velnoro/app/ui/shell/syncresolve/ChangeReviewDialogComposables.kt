/*
 * Exposes two composable lambdas for the change review dialog. One renders the dialog's preview,
 * and the other shows its no-changes message in message typography with a dark-theme primary tone.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Composable
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Composable lambdas for ChangeReviewDialog.
 */
object ChangeReviewDialogComposables {
    val previewLambda: @Composable () -> Unit
        get() = { PreviewContent() }

    val cardLambda: @Composable () -> Unit
        get() = { CardContent() }

    @Composable
    private fun PreviewContent() {
        ChangeReviewDialog.Preview()
    }

    @Composable
    private fun CardContent() {
        // The text is ChangeReviewDialog's own constant, so the card stays in step with the
        // dialog's message.
        TangleText(
            text = ChangeReviewDialog.NO_CHANGES_MESSAGE,
            style = TangleDesignSystem.typography.messageStyle(),
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
        )
    }
}
