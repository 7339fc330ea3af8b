/*
 * Stand-in for the Bandcamp purchase downloads: Bandcamp's service can't be had here, so no
 * purchase is found and nothing downloads. Main starts the observer and the resolver; the
 * background-work indicator reads the downloader's state, which stays empty.
 */
package com.velnoro.p3.platform.bandcampdownloads

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The purchase download that runs now, or null. */
class BandcampDownloader {
    private val mutableState = MutableStateFlow<BandcampDownload?>(null)
    val state: StateFlow<BandcampDownload?> = mutableState.asStateFlow()
}

/** Watches the account's purchases for downloads to start; with no Bandcamp service, none. */
class BandcampDownloadObserver {
    fun start() = Unit
}

/** Adds finished downloads to the library; with no Bandcamp service, none finish. */
class BandcampDownloadResolver {
    fun start() = Unit
}
