/*
 * Stand-in for billing (checkout on the billing server, the Mac App Store), which is not rebuilt
 * here. It answers unpaid: nothing can be bought or restored, and no store page opens.
 */
package com.velnoro.tangle.platform.billing

class BillingStandIn : BillingService {
    override fun purchase(productRef: String, accountToken: String?, callback: BillingCallback) =
        callback.onResult(UNAVAILABLE, MESSAGE)

    override fun restore(callback: BillingCallback) = callback.onResult(UNAVAILABLE, MESSAGE)

    override fun openManage() = Unit

    companion object {
        private const val UNAVAILABLE = 2
        private const val MESSAGE = "Billing isn't available in this build."

        /** The one the program uses until a store's billing is installed. */
        val instance = BillingStandIn()
    }
}
