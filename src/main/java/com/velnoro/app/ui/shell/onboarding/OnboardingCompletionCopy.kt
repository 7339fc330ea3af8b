/*
 * Text for the completion screen, plus a flag for whether to show the track count.
 */
package com.velnoro.app.ui.shell.onboarding

data class OnboardingCompletionCopy(
    val title: String,
    val subtitle: String,
    val showTrackCount: Boolean,
)
