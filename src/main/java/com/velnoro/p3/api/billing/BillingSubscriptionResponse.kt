package com.velnoro.p3.api.billing

/** Where a subscription stands; NONE when the account has none. */
enum class SubscriptionStatus { NONE, ACTIVE, TRIALING, PAST_DUE, CANCEL_AT_PERIOD_END }

/** Who bills the subscription: Vatly's checkout, the App Store, Google Play, or a redeemed supporter card. */
enum class BillingProviderId { VATLY, APPLE, GOOGLE, CODE }

/** How the subscription is managed: cancelled through the billing server, in the store, at a page, or not at all. */
enum class ManageKind { NONE, BACKEND_CANCEL, NATIVE_MANAGE, OPEN_URL }

/** The account's subscription as the billing server reports it; [periodEnd] is an ISO instant. */
data class BillingSubscriptionResponse(
    val status: SubscriptionStatus,
    val provider: BillingProviderId? = null,
    val periodEnd: String? = null,
    val priceDisplay: String? = null,
    val manage: Manage = Manage(),
    val subscriberName: String? = null,
    val accessCodeDisplay: String? = null,
    val copy: Copy = Copy(),
) {
    data class Manage(val kind: ManageKind = ManageKind.NONE, val url: String? = null)

    /** The server's words for the subscription: what the page says as a cancellation is confirmed. */
    data class Copy(val sorryToSeeYouGo: String? = null)
}
