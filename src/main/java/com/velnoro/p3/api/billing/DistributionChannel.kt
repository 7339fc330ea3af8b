package com.velnoro.p3.api.billing

/** Where this desktop build was installed from; [wireName] is the name the build and the billing server use. */
enum class DistributionChannel(val wireName: String) {
    DESKTOP_DIRECT("desktop_direct"),
    DESKTOP_MAC_APP_STORE("desktop_mac_app_store"),
    DESKTOP_WINDOWS_STORE("desktop_windows_store");

    companion object {
        /** An unknown or missing name counts as the direct download. */
        fun fromWireName(name: String?): DistributionChannel =
            entries.firstOrNull { it.wireName == name } ?: DESKTOP_DIRECT
    }
}
