/*
 * Gives the shape of the native callback through which the StoreKit bridge reports a status and a
 * message.
 */
package com.velnoro.tangle.platform.billing

import com.sun.jna.Callback
import com.sun.jna.Pointer

fun interface TangleStoreKitCallback : Callback {
    fun invoke(status: Int, message: String?, context: Pointer?)
}
