package com.velnoro.p3.domain.storedemo

import com.velnoro.tangle.platform.billing.PriceFormatter

/**
 * The store demo's prices: written as money, and what a store asks for a track. The demo's
 * catalogue follows from the store and the track's key, so a track is found (or not) on a store
 * at the same price every time.
 */
object DemoSizeFormatter {
    fun format(priceCents: Int): String = PriceFormatter.format(priceCents.toLong(), "EUR")

    fun lookupPurchase(store: DemoStore, key: String): PurchaseLookupResult {
        val hash = (store.name + key).hashCode().mod(Int.MAX_VALUE)
        // About one track in five is not sold on a given store.
        return if (hash % 5 == 0) PurchaseLookupResult.NotFound else PurchaseLookupResult.Found(99 + hash / 5 % 3 * 50)
    }
}
