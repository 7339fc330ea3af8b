package com.velnoro.p3.api.billing

/** The contribution a checkout is opened for: [amountCents] is what each [interval] charges. */
data class ContributionRequest(
    val interval: ContributionInterval,
    val amountCents: Long,
    val currencyCode: String,
)
