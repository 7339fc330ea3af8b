package com.velnoro.p3.platform.features

/** The build flavor the `tangle.desktop.flavor` property names: `dev` for a developer's build. */
enum class AppFlavor {
    Release,
    Dev;

    companion object {
        /** Anything but `dev` (ignoring case), a missing value included, is [Release]. */
        fun parse(value: String?): AppFlavor = if (value.equals("dev", ignoreCase = true)) Dev else Release
    }
}
