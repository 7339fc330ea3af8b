package com.velnoro.tangle.platform.billing

import com.velnoro.p3.api.billing.ContributionInterval
import com.velnoro.p3.api.billing.ContributionRequest

/** A supporter perk: [iconKey] picks its icon, [subtitle] is its line of detail. */
data class Perk(val id: String, val iconKey: String, val title: String, val subtitle: String? = null)

/**
 * What a supporter can pay at one [interval], in minor units: the slider runs from the minimum
 * through the presets to the maximum, starting at the default; [tierAmountCents] are the four
 * amounts at which the contribution's impact grows. Amounts are per month, also for a yearly plan.
 */
data class BillingPrice(
    val interval: ContributionInterval,
    val currencyCode: String,
    val minimumAmountCents: Long,
    val maximumAmountCents: Long,
    val presetAmountsCents: List<Long>,
    val defaultAmountCents: Long,
    val tierAmountCents: List<Long>,
) {
    /** What one billing period charges for [monthlyCents] a month. */
    fun chargeAmount(monthlyCents: Long): Long =
        if (interval == ContributionInterval.YEAR) monthlyCents * 12 else monthlyCents

    fun contributionRequest(monthlyCents: Long): ContributionRequest =
        ContributionRequest(interval, chargeAmount(monthlyCents), currencyCode)
}

/** The supporter offer: its prices by interval and the perks, those there now and those in the works. */
data class BillingCatalog(
    private val prices: List<BillingPrice>,
    val currentPerks: List<Perk>,
    val upcomingPerks: List<Perk> = emptyList(),
) {
    fun prices(): List<BillingPrice> = prices

    fun priceFor(interval: ContributionInterval): BillingPrice? = prices.firstOrNull { it.interval == interval }

    /** The lowest monthly amount, for "From … /month". */
    val priceCents: Long? get() = priceFor(ContributionInterval.MONTH)?.minimumAmountCents

    val perks: List<Perk> get() = currentPerks
}

/** Loading the supporter offer: loading, loaded, refreshing a loaded one (pending), or failed. */
sealed interface BillingPlan {
    data object Loading : BillingPlan
    data class OfferLoaded(val catalog: BillingCatalog) : BillingPlan
    data class OfferPending(val catalog: BillingCatalog) : BillingPlan
    data object OfferFailed : BillingPlan
}
