package com.velnoro.app

import com.velnoro.p3.platform.features.AppFlavor

/** What this build is, as the settings read it: its flavor. */
class AppBuildInfo(val flavor: AppFlavor)

/** The running build; the flavor comes from the `tangle.desktop.flavor` property, read on each call. */
fun appBuildInfo(): AppBuildInfo = AppBuildInfo(AppFlavor.parse(System.getProperty("tangle.desktop.flavor")))
