package com.velnoro.tangle.platform.billing

import com.velnoro.p3.api.billing.DistributionChannel
import velmevia.composeApp.BuildConfig

/** How this build bills: its distribution channel and what it sells there. */
data class BillingConfig(val channel: DistributionChannel) {
    /** Contributions are paid through checkout in the browser, which the Mac App Store build doesn't offer. */
    val sellsContributions: Boolean get() = channel != DistributionChannel.DESKTOP_MAC_APP_STORE
}

object BillingConfigProvider {
    /** The channel Main sets at start (`tangle.distributionChannel`), else the build's own. */
    fun distributionChannel(): DistributionChannel =
        DistributionChannel.fromWireName(System.getProperty("tangle.distributionChannel") ?: BuildConfig.DISTRIBUTION_CHANNEL)

    val current: BillingConfig get() = BillingConfig(distributionChannel())
}
