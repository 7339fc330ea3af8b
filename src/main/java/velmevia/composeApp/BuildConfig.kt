package velmevia.composeApp

/**
 * Holds compile-time constants, which Kotlin inlines into callers when they compile.
 */
object BuildConfig {
    const val DISTRIBUTION_CHANNEL: String = "desktop_direct"
    const val APP_VERSION: String = "2.5.1"
    const val GIT_BRANCH: String = ""
    const val INCLUDE_DONATE_MENU_ITEM: Boolean = false
}
