/*
 * Pairs a required title with body text for one offer entry.
 */
package com.velnoro.p3.ui.shell.settings.actions

data class SubscriptionOfferItemUi(
    val title: String,
    val body: String,
)
