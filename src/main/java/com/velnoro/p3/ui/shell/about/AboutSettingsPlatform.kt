/*
 * Independent platform flags; nothing here stops several from being true at once.
 */
package com.velnoro.p3.ui.shell.about

data class AboutSettingsPlatform(
    val isWindowsDesktop: Boolean,
    val isLinuxDesktop: Boolean,
    val isMobile: Boolean,
    val isWeb: Boolean
)
