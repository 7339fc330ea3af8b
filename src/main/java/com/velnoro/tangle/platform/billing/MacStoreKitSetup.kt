/*
 * Installs StoreKit billing only on macOS and only in builds whose distribution channel is the Mac
 * App Store.
 */
package com.velnoro.tangle.platform.billing

import com.velnoro.p3.api.billing.DistributionChannel
import com.velnoro.tangle.platform.OperatingSystem

fun setUp() {
    if (OperatingSystem.current() != OperatingSystem.MACOS) return
    if (BillingConfigProvider.distributionChannel() != DistributionChannel.DESKTOP_MAC_APP_STORE) return
    BillingHolder.install(MacStoreKitBilling())
}
