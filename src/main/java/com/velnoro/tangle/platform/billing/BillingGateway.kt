package com.velnoro.tangle.platform.billing

import com.velnoro.p3.api.billing.BillingSubscriptionResponse
import com.velnoro.p3.api.billing.ContributionRequest

/** What opening a checkout gave: the checkout page to open, a failure, or an amount no longer offered. */
sealed interface BillingEvent {
    data class Redirect(val url: String) : BillingEvent
    data class Failure(val message: String) : BillingEvent
    data object AmountUnavailable : BillingEvent
}

/** Opens checkouts on the billing server; [demo] asks for the demo account's checkout. */
interface BillingEvents {
    suspend fun createCheckout(request: ContributionRequest, demo: Boolean): BillingEvent
}

/** The billing server's account side: the supporter offer and the account's subscription. */
interface BillingGateway {
    /** The offer; throws when it can't be had. */
    suspend fun fetchCatalog(): BillingCatalog

    /** The signed-in account's subscription; [force] skips any cached answer. */
    suspend fun fetchSubscription(force: Boolean): BillingSubscriptionResponse

    /** The demo account's subscription. */
    suspend fun demoSubscription(): BillingSubscriptionResponse
}
