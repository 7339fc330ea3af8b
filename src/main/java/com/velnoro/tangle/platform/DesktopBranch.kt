package com.velnoro.tangle.platform

import velmevia.composeApp.BuildConfig

/**
 * The branch this build was made from; blank for a release build, which
 * [UrlSchemeRegistrar.schemeFor] maps to the release link scheme.
 */
object DesktopBranch {
    fun current(): String = BuildConfig.GIT_BRANCH.trim()
}
