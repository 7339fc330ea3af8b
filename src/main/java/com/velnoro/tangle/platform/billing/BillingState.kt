package com.velnoro.tangle.platform.billing

import com.velnoro.p3.api.billing.BillingOfferResponse
import com.velnoro.p3.api.billing.BillingSubscriptionResponse

/**
 * The account's membership as the settings pages show it: not checked yet, checking, the billing
 * server unreachable or unavailable, no running subscription (with the offer, and the ended
 * subscription if there was one), or a running subscription.
 */
sealed interface BillingState {
    data object Idle : BillingState
    data object Loading : BillingState
    data class ConnectionErrorStatus(val isRetrying: Boolean = false) : BillingState
    data object Unavailable : BillingState
    data class MembershipState(
        val offer: BillingOfferResponse? = null,
        val subscription: BillingSubscriptionResponse? = null,
    ) : BillingState

    /** [canConfirm]: a cancellation waits for the user to confirm it on the page. */
    data class SubscriptionState(val subscription: BillingSubscriptionResponse, val canConfirm: Boolean = false) : BillingState {
        fun subscription(): BillingSubscriptionResponse = subscription
    }
}
