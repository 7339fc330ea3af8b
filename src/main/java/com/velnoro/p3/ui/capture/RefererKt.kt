package com.velnoro.p3.ui.capture

import com.velnoro.p3.domain.capture.CaptureSources

/**
 * Resolve the HTTP Referer to send when fetching [url], or null when none
 * should be sent.
 */
fun referer(url: String, referer: String?): String? =
    CaptureSources.CaptureResolver.referer(image = url, referer = referer)
