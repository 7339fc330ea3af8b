package com.velnoro.p3.ui.shell.storedemo

import androidx.compose.runtime.Immutable

/**
 * The four things a track can be on the purchase demo page. [Available] carries the price in
 * integer cents.
 */
@Immutable
sealed interface PurchaseStatus {
    /**
     * Checked before Bought, so a track that is both shows as Owned.
     */
    data object Owned : PurchaseStatus

    data object Bought : PurchaseStatus

    /**
     * A price of 150 here means 1.50 in the store's currency.
     */
    data class Available(val priceCents: Int) : PurchaseStatus

    data object NotAvailable : PurchaseStatus
}
