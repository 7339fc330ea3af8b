/*
 * Builds a platform snapshot from OS checks and the current feature gate, then maps that snapshot
 * to a visibility decision.
 */
package com.velnoro.p3.ui.shell.about

import com.velnoro.app.FeatureGate
import com.velnoro.app.ui.shell.settings.isLinux
import com.velnoro.app.ui.shell.settings.isWindows

fun currentSettingsPlatform(): AboutSettingsPlatform {
    val featureGate = FeatureGate.current()
    return AboutSettingsPlatform(
        isWindowsDesktop = isWindows(),
        isLinuxDesktop = isLinux(),
        isMobile = featureGate.isMobile(),
        isWeb = featureGate.isWeb()
    )
}

// On the web the caller decides; elsewhere it is true only on a recognised platform.
fun resolveVisibility(platform: AboutSettingsPlatform, fallback: Boolean): Boolean =
    when {
        // Web is tested first, so it wins even when another flag is also set; for example, isWeb
        // together with isMobile still returns fallback.
        platform.isWeb -> fallback
        platform.isWindowsDesktop || platform.isMobile || platform.isLinuxDesktop -> true
        else -> false
    }

fun AboutSettingsPlatform.isWebPlatform(): Boolean = isWeb
