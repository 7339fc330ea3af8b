package com.velnoro.p3.domain.billing

import kotlinx.coroutines.flow.StateFlow

/** How a checkout in the browser came back to the program. */
enum class SupporterReturnStatus { SUCCESS, PENDING, CANCELED, FAILED }

/** Hands the result of a checkout, once it returns, to the membership screen, which consumes it. */
interface BillingPolicy {
    val returnStatus: StateFlow<SupporterReturnStatus?>

    fun consume(status: SupporterReturnStatus)
}
