/*
 * Opens a capture candidate externally: a direct link from CaptureLinks, or else the match's "url"
 * metadata, is opened as a URL.
 */
package com.velnoro.p3.ui.components.matching

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.p3.domain.capture.CaptureLinks
import com.velnoro.p3.domain.core.ExternalPlaybackLauncher

@Suppress("unused")
fun handleCandidate(candidate: CapturePlatformSearchCandidate) {
    val redirectUrl =
        CaptureLinks
            .directUrl(candidate)
            ?: candidate
                .toSearchMatch()
                ?.toTrackSource()
                ?.getMetadataWithKey("url")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }

    if (redirectUrl != null) {
        ExternalPlaybackLauncher.openUrl(redirectUrl)
    } else {
        // Reached when neither link exists, as with Tidal or YouTube sources, which carry no "url"
        // metadata.
        candidate.toSearchMatch()?.toTrackSource()?.let {
            ExternalPlaybackLauncher.playbackAction(it)?.invoke()
        }
    }
}
