/*
 * Exposes one composable lambda for AnimatedContent that shows the current target string as status
 * text in a dark-theme primary tone. The text node is marked as a live region, so accessibility
 * services announce each new string as it appears.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Composable lambda for the sync review dialog content, announced as a polite live region.
 */
object SyncReviewDialogComposables {
    val contentLambda: @Composable AnimatedContentScope.(String) -> Unit
        get() = { DialogContent(it) }

    @Composable
    private fun AnimatedContentScope.DialogContent(targetState: String) {
        val textStyle = TangleDesignSystem.typography.statusStyle()
        val textColor = DesignColors.DarkTheme.DarkPrimary.instance.tone1
        // The semantics modifier sits on the text itself, so every change of targetState is
        // reported. Without it, updates would not be announced as they happen.
        TangleText(
            text = targetState,
            modifier = Modifier.semantics { setPoliteLiveRegion() },
            style = textStyle,
            color = textColor,
        )
    }

    /**
     * Polite mode waits for ongoing speech to finish instead of interrupting it, as Assertive mode
     * would.
     */
    private fun SemanticsPropertyReceiver.setPoliteLiveRegion() {
        liveRegion = LiveRegionMode.Polite
    }
}
