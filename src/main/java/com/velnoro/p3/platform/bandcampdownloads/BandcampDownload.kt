package com.velnoro.p3.platform.bandcampdownloads

/**
 * A Bandcamp purchase download to one of the user's devices: the device ([name] as the user named
 * it, else [deviceName]) and, while it runs, its [status] and [percent]. Play On lists the same
 * devices, [isSameAccount] those signed in to this account.
 */
data class BandcampDownload(
    val id: String,
    val deviceName: String,
    val name: String = "",
    val status: String? = null,
    val percent: Int? = null,
    val isSameAccount: Boolean = true,
) {
    val key: String get() = id
    val isNamed: Boolean get() = name.isNotBlank()
    val title: String get() = if (isNamed) name else deviceName
    val statusLabel: String? get() = status
    val subtitle: String? get() = status
}
