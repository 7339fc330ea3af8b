package com.velnoro.p3.ui.shell.storedemo

import androidx.compose.runtime.Immutable

/**
 * Built only by the view model's combine, which already forces choice to Release when something is
 * bought and nothing was just bought.
 */
@Immutable
data class LabelPurchaseDemoState(
    val request: LabelPurchaseDemoRequest,
    val choice: LabelPurchaseChoice,
    val releaseTrackCount: Int,
    val releasePriceLabel: String,
    val trackPriceLabel: String,
    val releaseBought: Boolean,
    val trackBought: Boolean,
    val purchasing: Boolean,
    /**
     * The choice that was just bought. Cleared when a new request is loaded
     * or the demo is reset. [trackBought]/[releaseBought] hold the bought
     * state itself.
     */
    val justBought: LabelPurchaseChoice?,
) {
    /**
     * Price follows the effective choice, not the user's raw selection.
     */
    val priceLabel: String
        get() = if(choice == LabelPurchaseChoice.Release) releasePriceLabel else trackPriceLabel

    /** True when the release is bought, or the track is bought while Track
     * is the chosen option. A purchase is not started while this holds. */
    fun hasAnyBought(): Boolean = releaseBought || (choice == LabelPurchaseChoice.Track && trackBought)
}
