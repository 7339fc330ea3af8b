/*
 * Provides billing for Mac App Store builds by forwarding purchase, restore and manage requests to
 * a StoreKit bridge loaded through JNA. The no-argument constructor loads the library and reads
 * its load error and sandbox state. init then starts the bridge and, outside the sandbox, points
 * it at a local StoreKit configuration if one is found. Each request wraps the caller's callback
 * in a native callback kept in a shared map until it fires. With no library, purchase and restore
 * answer at once with status 2 and openManage does nothing.
 */
package com.velnoro.tangle.platform.billing

import com.velnoro.p3.logging.AppLogger
import com.velnoro.tangle.platform.AppStoreDetector
import java.util.concurrent.ConcurrentHashMap

/**
 * Desktop Mac App Store billing through the native StoreKit bridge.
 */
class MacStoreKitBilling(
    private val library: TangleStoreKitLib?,
    private val loadError: String?,
    private val sandboxed: Boolean,
) : BillingService {
    constructor() : this(
        StoreKitLoader.loadLibrary(),
        StoreKitLoader.getLoadError(),
        AppStoreDetector.isSandboxed()
    )

    // Holds each pending callback until the native side has invoked it.
    private val callbacks = ConcurrentHashMap<TangleStoreKitCallback, Boolean>()

    init {
        library?.tangle_storekit_start()
        enableLocalTesting()
    }

    override fun purchase(productRef: String, accountToken: String?, callback: BillingCallback) {
        val lib = library
        if (lib == null) {
            callback.onResult(
                2,
                loadError ?: "StoreKit is not bundled in this Mac App Store build."
            )
            return
        }
        // The native context pointer is always passed as null; the Kotlin wrapper carries the
        // caller's callback instead.
        lib.tangle_storekit_purchase(productRef, accountToken, callbackFor(callback), null)
    }

    override fun restore(callback: BillingCallback) {
        val lib = library
        if (lib == null) {
            callback.onResult(
                2,
                loadError ?: "StoreKit is not bundled in this Mac App Store build."
            )
            return
        }
        lib.tangle_storekit_restore(callbackFor(callback), null)
    }

    override fun openManage() {
        library?.tangle_storekit_open_manage()
    }

    private fun enableLocalTesting() {
        val lib = library ?: return
        if (sandboxed) return // local StoreKit testing only outside the sandbox
        val path = StoreKitLoader.findConfigPath() ?: return
        // A native call that throws counts as -1, so only a result of 0 is logged and anything
        // else is ignored silently.
        val result = runCatching { lib.tangle_storekit_enable_local_testing(path) }.getOrDefault(-1)
        if (result == 0) {
            AppLogger.instance().info("MacStoreKit") { "StoreKit Testing loaded $path" }
        }
    }

    private fun callbackFor(callback: BillingCallback): TangleStoreKitCallback {
        // lateinit lets the lambda refer to itself, so it can drop its own map entry when the
        // native side calls it; the map's strong reference keeps the callback from being collected
        // while native code may still call it.
        lateinit var wrapper: TangleStoreKitCallback
        wrapper = TangleStoreKitCallback { status, message, _ ->
            callbacks.remove(wrapper)
            callback.onResult(status, message)
        }
        callbacks[wrapper] = true
        return wrapper
    }

    private companion object
}
