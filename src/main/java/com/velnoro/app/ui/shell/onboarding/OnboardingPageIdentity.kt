/*
 * Identifies an onboarding page by its stage and source index.
 */
package com.velnoro.app.ui.shell.onboarding

data class OnboardingPageIdentity(val stage: PreviewStage, val sourceIndex: Int)
