package com.velnoro.tangle.platform.billing

import com.velnoro.p3.api.billing.BillingSubscriptionResponse
import com.velnoro.p3.api.billing.ContributionRequest
import kotlinx.coroutines.flow.StateFlow

/** What opening a checkout gave: the checkout page to open, a failure, or an amount no longer offered. */
sealed interface BillingEvent {
    data class Redirect(val url: String) : BillingEvent
    data class Failure(val message: String) : BillingEvent
    data object AmountUnavailable : BillingEvent
}

/** Opens checkouts on the billing server; [demo] asks for the demo account's checkout. */
interface BillingEvents {
    suspend fun createCheckout(request: ContributionRequest, demo: Boolean): BillingEvent

    /** The account's membership as the settings pages show it; [refresh] loads it. */
    fun state(): StateFlow<BillingState>

    /** Loads the account's subscription again; [fetch] and [sync] load it the same way. */
    suspend fun refresh()

    suspend fun fetch()

    suspend fun sync()

    /** Restores the store's purchases, then loads the subscription again. */
    suspend fun restore()

    /** Buys the supporter plan in the store. */
    suspend fun purchase()

    /** Opens the billing portal, where a subscription is managed or cancelled. */
    suspend fun cancel()

    /** A subscription the billing server cancels waits for the user to confirm on the page ([BillingState.SubscriptionState.canConfirm]). */
    fun cancelSubscription()
}

/** The billing server's account side: the supporter offer and the account's subscription. */
interface BillingGateway {
    /** The offer; throws when it can't be had. */
    suspend fun fetchCatalog(): BillingCatalog

    /** The signed-in account's subscription; [force] skips any cached answer. */
    suspend fun fetchSubscription(force: Boolean): BillingSubscriptionResponse

    /** The demo account's subscription. */
    suspend fun demoSubscription(): BillingSubscriptionResponse

    /** Whether a supporter code gives access: its grant to redeem, or the server's words why not. */
    suspend fun checkAccessCode(code: String): AccessCodeCheck

    /** Puts an email on the supporter beta's waiting list. */
    suspend fun joinWaitlist(email: String)

    /** Redeems a supporter code's grant for the signed-in account. */
    suspend fun redeemGrant(grantToken: String): GrantActivation
}

/** Whether the billing server made a redeemed grant the account's supporter access. */
data class GrantActivation(val activated: Boolean)

/** The billing server's answer on a supporter code; [copy] is its message for a refused code. */
data class AccessCodeCheck(val valid: Boolean, val grantToken: String? = null, val copy: String? = null)
