package com.velnoro.p3.platform.bandcampdownloads

/**
 * A Bandcamp purchase download to one of the user's devices: the device ([name] as the user named
 * it, else [deviceName]) and, while it runs, its [status] and [percent]. Play On lists the same
 * devices (as [PlayOnDevice]): [isSameAccount], also read as [isActive], marks the device this program
 * runs on, [isMobile] a phone.
 */
data class BandcampDownload(
    val id: String,
    val deviceName: String,
    val name: String = "",
    val status: String? = null,
    val percent: Int? = null,
    val isSameAccount: Boolean = true,
    val isMobile: Boolean = false,
) {
    /** A Play On device: [name] as the server lists it, [isThisDevice] this program's own. */
    constructor(id: String, name: String, isThisDevice: Boolean, isMobile: Boolean) :
        this(id, name, name, isSameAccount = isThisDevice, isMobile = isMobile)

    val isActive: Boolean get() = isSameAccount
    val key: String get() = id
    val isNamed: Boolean get() = name.isNotBlank()
    val title: String get() = if (isNamed) name else deviceName
    val statusLabel: String? get() = status
    val subtitle: String? get() = status
}

typealias PlayOnDevice = BandcampDownload

/** The platforms a device can be on. */
object ChangeReviewItem {
    fun mobilePlatforms(): Set<String> = setOf("ios", "android")
}
