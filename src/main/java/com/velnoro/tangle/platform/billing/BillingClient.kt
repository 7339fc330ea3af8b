package com.velnoro.tangle.platform.billing

/**
 * Stand-in for the billing client: checkout and the Mac store are not rebuilt, so no billing
 * service is set up here and the program runs unpaid. Main calls this once at start-up.
 */
fun initializeBillingClient() = Unit
