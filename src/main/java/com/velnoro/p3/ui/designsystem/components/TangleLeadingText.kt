package com.velnoro.p3.ui.designsystem.components

/**
 * Sealed, so a when over these variants is exhaustive without an else branch.
 */
sealed interface TangleLeadingText {
    /** Default, medium-sized leading text. */
    data object DefaultMedium : TangleLeadingText
    /** Large leading text showing [leadingText]. */
    data class LeadingTextLarge(val leadingText: String) : TangleLeadingText
}
