package com.velnoro.tangle.platform

/** What the window title adds after the program's name. */
object AppPlatform {
    /** Empty for a release build; a branch build shows its branch, e.g. " (feature-x)". */
    fun windowTitleSuffix(): String =
        DesktopBranch.current().takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
}
