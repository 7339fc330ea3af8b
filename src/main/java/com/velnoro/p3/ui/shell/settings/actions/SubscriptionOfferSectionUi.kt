/*
 * Groups a list of offer items under one section title.
 */
package com.velnoro.p3.ui.shell.settings.actions

data class SubscriptionOfferSectionUi(
    val title: String,
    val items: List<SubscriptionOfferItemUi>,
)
