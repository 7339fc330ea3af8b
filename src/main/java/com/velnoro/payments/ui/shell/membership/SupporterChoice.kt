package com.velnoro.payments.ui.shell.membership

import androidx.compose.runtime.Immutable
import com.velnoro.p3.api.billing.ContributionInterval
import com.velnoro.p3.api.billing.ContributionRequest
import com.velnoro.tangle.platform.billing.BillingPrice
import com.velnoro.tangle.platform.billing.formatPrice

import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * The supporter's offer plan and a continuous slider [level], interpolated linearly between
 * the plan's step values. Money is held in major units (Int).
 */
@Immutable
data class SupporterChoice(
    val offerPlan: BillingPrice,
    /**
     * Slider position in step units: an integer level sits exactly on a step value, fractional
     * values interpolate between the neighbouring step values.
     */
    val level: Float,
) {
    val plan: SupporterPlan
        get() = if (offerPlan.interval == ContributionInterval.YEAR) SupporterPlan.Yearly else SupporterPlan.Monthly

    val currencyCode: String
        get() = offerPlan.currencyCode

    val stepValues: List<Int>
        get() = stepValuesFor(offerPlan)

    /** The slider's marks: its step values. */
    val markAmounts: List<Int>
        get() = stepValues

    /** The amount the offer suggests (its default), in whole units. */
    val recommendedAmount: Int
        get() = (offerPlan.defaultAmountCents / 100L).toInt()

    /**
     * Integer division drops the cents: 1999 becomes 19.
     */
    val tierAmounts: List<Int>
        get() = offerPlan.tierAmountCents.map { (it / 100L).toInt() }

    /**
     * Null when the plan sets no minimum, and truncated to whole units like the tiers.
     */
    val minAmount: Int?
        get() = offerPlan.minimumAmountCents.let { (it / 100L).toInt() }

    /**
     * Amount at the current level: `floor(level)` picks the segment, clamped so that an integer
     * level maps exactly to its step value.
     */
    val interpolatedAmount: Int
        get() {
            val values = stepValues
            // Needs at least two step values, because the last segment starts at size - 2.
            val clampedLevel = level.coerceIn(0f, (values.size - 1).toFloat())
            // Keeps the top level in the last segment. With steps [5, 10, 20], level 2.0 gives
            // index 1 and fraction 1, which is 20.
            val index = floor(clampedLevel).toInt().coerceAtMost(values.size - 2)
            val fraction = clampedLevel - index
            // With steps [5, 10, 20], level 1.5 gives 10 + 10 * 0.5 = 15.
            return (values[index] + (values[index + 1] - values[index]) * fraction).roundToInt()
        }

    /** The plan's charge, in minor units, for the amount at the current level. */
    val amountCents: Long
        get() = offerPlan.chargeAmount(interpolatedAmount * 100L)

    fun toContributionRequest(): ContributionRequest = offerPlan.contributionRequest(interpolatedAmount * 100L)

    /**
     * Moves the level to where [amount], clamped to the step range, lies between the step values.
     */
    fun withAmount(amount: Int): SupporterChoice {
        val values = stepValues
        // Amounts outside the step range snap to the nearest end.
        val clamped = amount.coerceIn(values.first(), values.last())
        // An amount of exactly the last step (20) matches index 2, and this is clamped to segment
        // 1 with fraction 1, which gives level 2.0.
        val segment = values.indexOfLast { clamped >= it }.coerceIn(0, values.size - 2)
        // With steps [5, 10, 20], amount 15 gives segment 1 and fraction 0.5, so the level is 1.5.
        val fraction = (clamped - values[segment]).toFloat() / (values[segment + 1] - values[segment])
        return copy(level = segment + fraction)
    }

    fun formatPrice(amount: Int): String = formatPrice(amount * 100L, currencyCode)

    /**
     * Index (0..3) of the highest tier whose amount the current amount reaches.
     */
    val findTierIndex: Int
        get() {
            val amount = interpolatedAmount
            val tiers = tierAmounts
            // Below the first tier this gives -1, which the clamp turns into 0.
            val index = tiers.indexOfLast { amount >= it }
            return index.coerceIn(0, 3)
        }
}

/** The slider's steps in whole units: the minimum, the presets and the maximum. */
internal fun stepValuesFor(price: BillingPrice): List<Int> =
    buildList {
        // Cents become whole currency units by integer division, so 250 and 299 both give 2. The
        // limits are included as tiers, and distinct() drops repeats, so a preset equal to the
        // minimum does not add a step. Example: min 300, presets 500 and 1000, max 2000 give [3,
        // 5, 10, 20].
        add(price.minimumAmountCents)
        addAll(price.presetAmountsCents)
        add(price.maximumAmountCents)
    }.map { (it / 100).toInt() }.distinct().sorted()
