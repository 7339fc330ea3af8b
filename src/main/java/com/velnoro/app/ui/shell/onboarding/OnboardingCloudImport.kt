package com.velnoro.app.ui.shell.onboarding

/**
 * Progress of the onboarding cloud import.
 */
data class OnboardingCloudImport(
    val phase: OnboardingCloudImportPhase = OnboardingCloudImportPhase.Preparing,
    /**
     * Determinate progress for the phase in flight, or null for an indeterminate phase.
     */
    val fraction: Float? = null,
)
