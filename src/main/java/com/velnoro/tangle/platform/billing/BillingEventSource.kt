package com.velnoro.tangle.platform.billing

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The supporter offer as the membership pages show it, loaded from the billing server. */
class BillingEventSource(private val gateway: BillingGateway) {
    private val mutableCatalog = MutableStateFlow<BillingPlan>(BillingPlan.Loading)
    val catalog: StateFlow<BillingPlan> = mutableCatalog.asStateFlow()

    /**
     * Loads the offer unless it is loaded already; [force] loads it again. A loaded offer stays
     * shown, as pending, while it is loaded again.
     */
    suspend fun refresh(force: Boolean = false) {
        val current = catalog.value
        if (current is BillingPlan.OfferLoaded && !force) return
        mutableCatalog.value = if (current is BillingPlan.OfferLoaded) BillingPlan.OfferPending(current.catalog) else BillingPlan.Loading
        mutableCatalog.value = try {
            BillingPlan.OfferLoaded(gateway.fetchCatalog())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            BillingPlan.OfferFailed
        }
    }
}
