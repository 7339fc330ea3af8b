package com.velnoro.tangle.platform.billing

/**
 * A billing-gated device: this build sells nothing itself (the Mac App Store build, which sells
 * only through the store), so a signed-in device's sign-in shows the demo account. The demo
 * account has no perks; supporter access still reads the session's tier.
 */
object BillingGate {
    fun isEnabled(): Boolean = !BillingConfigProvider.current.sellsContributions
}
