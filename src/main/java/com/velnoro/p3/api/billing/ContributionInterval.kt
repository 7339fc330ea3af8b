package com.velnoro.p3.api.billing

/** How often a supporter's contribution is billed. */
enum class ContributionInterval { MONTH, YEAR }
