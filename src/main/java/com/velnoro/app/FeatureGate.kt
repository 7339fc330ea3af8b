package com.velnoro.app

/**
 * The platform the program runs on, as the platform-dependent features see it: [platform] names
 * it ("Java 17.0.9" on the desktop JVM, "Android ..." on Android), and the gate is enabled on the
 * mobile and web platforms, where the platform rather than the user decides.
 */
class FeatureGate private constructor(val platform: String) {

    fun isMobile(): Boolean = platform.startsWith("Android") || platform.startsWith("iOS")

    fun isWeb(): Boolean = platform.startsWith("Web")

    fun isEnabled(): Boolean = isMobile() || isWeb()

    companion object {
        /** The gate of the running program: this build runs on the JVM. */
        fun current(): FeatureGate = FeatureGate("Java ${System.getProperty("java.version")}")
    }
}
