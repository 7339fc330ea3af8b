package com.velnoro.tangle.platform

import velmevia.composeApp.BuildConfig

/** Tells a Mac App Store build, and a run inside the macOS app sandbox, from the rest. */
object AppStoreDetector {
    private const val MAC_APP_STORE_CHANNEL = "desktop_mac_app_store"

    fun isAppStoreBuild(): Boolean =
        OperatingSystem.current() == OperatingSystem.MACOS &&
            BuildConfig.DISTRIBUTION_CHANNEL == MAC_APP_STORE_CHANNEL

    /** macOS sets this variable for every sandboxed process. */
    fun isSandboxed(): Boolean = System.getenv("APP_SANDBOX_CONTAINER_ID") != null
}
