package com.velnoro.app.ui.screens.sources

/** A device that purchase downloads can go to. */
data class BandcampDownloadTargetOption(
    val deviceId: String,
    val name: String,
    val isThisDevice: Boolean,
    /** True when this device is a mobile device. */
    val isMobile: Boolean = false,
)
