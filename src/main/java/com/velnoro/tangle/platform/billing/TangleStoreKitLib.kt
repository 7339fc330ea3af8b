/*
 * Declares the StoreKit bridge's C functions, which JNA binds by name, so each must match an
 * exported symbol.
 */
package com.velnoro.tangle.platform.billing

import com.sun.jna.Library
import com.sun.jna.Pointer

interface TangleStoreKitLib : Library {
    fun tangle_storekit_start()

    /**
     * MacStoreKitBilling treats a return of 0 as success.
     */
    @Suppress("FunctionName")
    fun tangle_storekit_enable_local_testing(path: String?): Int

    fun tangle_storekit_purchase(
        productRef: String?,
        accountToken: String?,
        callback: TangleStoreKitCallback,
        context: Pointer?
    )

    fun tangle_storekit_restore(callback: TangleStoreKitCallback, context: Pointer?)

    fun tangle_storekit_open_manage()
}
