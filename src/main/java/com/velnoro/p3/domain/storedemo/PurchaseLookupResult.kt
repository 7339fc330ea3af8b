package com.velnoro.p3.domain.storedemo

/** Whether the demo store sells a track, and at what price in cents. */
sealed interface PurchaseLookupResult {
    data class Found(val priceCents: Int) : PurchaseLookupResult

    data object NotFound : PurchaseLookupResult
}
