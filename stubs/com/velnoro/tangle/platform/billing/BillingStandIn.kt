/*
 * Stand-in for billing (checkout and the supporter offer on the billing server, the Mac App
 * Store), which is not rebuilt here. It answers unpaid: the account has no subscription, there is
 * no offer, no checkout opens, and nothing can be bought or restored. Only a test's own call sets
 * [subscription], [catalog] or [checkoutUrl] otherwise; no supporter code is accepted. The settings pages read its answer as their
 * billing state.
 */
package com.velnoro.tangle.platform.billing

import com.velnoro.p3.api.billing.BillingApiException
import com.velnoro.p3.api.billing.BillingSubscriptionResponse
import com.velnoro.p3.api.billing.ContributionRequest
import com.velnoro.p3.api.billing.SubscriptionStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class BillingStandIn : BillingService, BillingGateway, BillingEvents {
    @Volatile
    var subscription = UNPAID

    @Volatile
    var catalog: BillingCatalog? = null

    @Volatile
    var checkoutUrl: String? = null

    override fun purchase(productRef: String, accountToken: String?, callback: BillingCallback) =
        callback.onResult(UNAVAILABLE, MESSAGE)

    override fun restore(callback: BillingCallback) = callback.onResult(UNAVAILABLE, MESSAGE)

    override fun openManage() = Unit

    override suspend fun fetchCatalog(): BillingCatalog = catalog ?: throw BillingApiException(MESSAGE, "unavailable")

    override suspend fun fetchSubscription(force: Boolean): BillingSubscriptionResponse = subscription

    /** The demo account never pays. */
    override suspend fun demoSubscription(): BillingSubscriptionResponse = UNPAID

    /** No code gives access here. */
    override suspend fun checkAccessCode(code: String) = AccessCodeCheck(valid = false)

    /** No grant is made the account's access here. */
    override suspend fun redeemGrant(grantToken: String) = GrantActivation(activated = false)

    /** The waiting list is the billing server's, which isn't reached here. */
    override suspend fun joinWaitlist(email: String): Unit = throw IllegalStateException(MESSAGE)

    private val billingState = MutableStateFlow<BillingState>(BillingState.Idle)

    override fun state(): StateFlow<BillingState> = billingState

    /** The subscription it answers, as the pages show it: a running one, or none with no offer. */
    override suspend fun refresh() {
        billingState.value = BillingState.Loading
        val current = fetchSubscription(force = true)
        billingState.value = if (current.status == SubscriptionStatus.NONE) BillingState.MembershipState() else BillingState.SubscriptionState(current)
    }

    override suspend fun fetch() = refresh()

    override suspend fun sync() = refresh()

    override suspend fun restore() {
        restore { _, _ -> }
        refresh()
    }

    override suspend fun purchase() = purchase("supporter", null) { _, _ -> }

    /** The portal isn't reached here; the subscription is read again. */
    override suspend fun cancel() {
        openManage()
        refresh()
    }

    override fun cancelSubscription() = billingState.update { (it as? BillingState.SubscriptionState)?.copy(canConfirm = true) ?: it }

    override suspend fun createCheckout(request: ContributionRequest, demo: Boolean): BillingEvent =
        checkoutUrl?.takeIf { !demo }?.let { BillingEvent.Redirect(it) } ?: BillingEvent.Failure(MESSAGE)

    companion object {
        private const val UNAVAILABLE = 2
        private const val MESSAGE = "Billing isn't available in this build."
        private val UNPAID = BillingSubscriptionResponse(SubscriptionStatus.NONE)

        /** The one the program uses until a store's billing is installed. */
        val instance = BillingStandIn()
    }
}
