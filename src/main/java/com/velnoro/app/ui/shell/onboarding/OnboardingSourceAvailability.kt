/*
 * Says whether a source can be selected, with an optional explanatory message.
 */
package com.velnoro.app.ui.shell.onboarding

internal data class OnboardingSourceAvailability(
    val selectable: Boolean,
    val message: String? = null,
)
