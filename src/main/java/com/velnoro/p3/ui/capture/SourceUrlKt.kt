package com.velnoro.p3.ui.capture

import com.velnoro.p3.domain.capture.CaptureSources

/** Returns the URL to load the capture thumbnail from, or null when there is none. */
fun resolveSourceUrl(url: String?, referer: String?): String? =
    CaptureSources.CaptureResolver.sourceUrl(image = url, referer = referer)
