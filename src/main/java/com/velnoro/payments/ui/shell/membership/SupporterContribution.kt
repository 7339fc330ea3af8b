/*
 * Pairs a chosen supporter plan, yearly by default, with an optional level.
 */
package com.velnoro.payments.ui.shell.membership

import androidx.compose.runtime.Immutable

@Immutable
data class SupporterContribution(
    val plan: SupporterPlan = SupporterPlan.Yearly,
    val level: Float? = null,
)
