/*
 * Supplies the compact shell frame's two pieces of Compose content: a frame body that renders only
 * the player, and a plain full-size backdrop box tinted with a design-system color.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Contents of the compact shell frame.
 */
internal object MobileShellFrameComposables {
    @androidx.compose.runtime.Composable
    fun shellFrameContent() {
        // Player with its default arguments.
        MobilePlayerStub()
    }

    /**
     * Callers must supply an AnimatedVisibilityScope, so this is meant to be invoked from within
     * an AnimatedVisibility content block.
     */
    @androidx.compose.runtime.Composable
    fun backdropContent(scope: AnimatedVisibilityScope) {
        // The fixed test tag lets UI tests find the backdrop node by that exact string.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    // Full-size backdrop in the design system's primary tone.
                    .background(DesignColors.ContrastTheme.ContrastPrimary.tone1)
                    .testTag("ui-shell:shell:compact-tab-backdrop"),
        )
    }
}
