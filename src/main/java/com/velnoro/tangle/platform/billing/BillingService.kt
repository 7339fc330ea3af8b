package com.velnoro.tangle.platform.billing

/** A store's billing: buys a product, restores the account's purchases, opens the store's subscription page. */
interface BillingService {
    fun purchase(productRef: String, accountToken: String?, callback: BillingCallback)

    fun restore(callback: BillingCallback)

    fun openManage()
}

/** The store's answer: status 0 is success, 1 a cancel or failure, 2 billing unavailable; message says why. */
fun interface BillingCallback {
    fun onResult(status: Int, message: String?)
}

/** The billing service in use: the stand-in until a store's billing is installed at start. */
object BillingHolder {
    @Volatile
    var current: BillingService = BillingStandIn.instance
        private set

    fun install(service: BillingService) {
        current = service
    }
}
