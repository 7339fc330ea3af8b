package com.velnoro.p3.ui.shell.chrome

import com.velnoro.tangle.platform.AppPlatform
import com.velnoro.p3.platform.features.AppFlavor

internal object AppWindowTitle {

    /**
     * Read on every access, so a flavor property set after startup is still picked up.
     */
    val isDevFlavor: Boolean
        get() = AppFlavor.parse(System.getProperty("tangle.desktop.flavor")) == AppFlavor.Dev

    /** Prefixes [s] with the app name, marked as dev for the dev flavor. */
    fun withFlavorPrefix(s: String = AppPlatform.windowTitleSuffix()): String =
        (if (isDevFlavor) "Tangle dev" else "Tangle") + s

    /**
     * Classpath resource path of the app icon for the current flavor.
     */
    fun getIconPath(): String =
        if (isDevFlavor) "/app-icon-dev.png" else "/app-icon.png"
}
