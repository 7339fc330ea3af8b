/*
 * Describes a subscription page: headline and body are required, and every other field has a
 * default, so callers set only what applies.
 */
package com.velnoro.p3.ui.shell.settings.actions

/**
 * Action labels pair with nullable tags; confirmLabel alone defaults to a non-null string.
 */
data class SubscriptionPageUi(
    val headline: String,
    val body: String,
    val price: String? = null,
    val primaryLabel: String? = null,
    val primaryTag: String? = null,
    val secondaryLabel: String? = null,
    val secondaryTag: String? = null,
    val secondaryLoading: Boolean = false,
    val tertiaryLabel: String? = null,
    val tertiaryTag: String? = null,
    val confirmVisible: Boolean = false,
    val confirmBlurb: String? = null,
    val confirmLabel: String = "Continue to payment",
    val confirmCancel: Boolean = false,
    val signOutLabel: String? = null,
    val signOutTag: String? = null,
    val sections: List<SubscriptionOfferSectionUi> = emptyList(),
    val isLoading: Boolean = false,
    val showCard: Boolean = false,
    val cardCode: String? = null,
)
