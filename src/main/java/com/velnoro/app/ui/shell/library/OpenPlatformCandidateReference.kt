/*
 * Forwards a chosen platform search candidate to the track match handler, always with null as the
 * handler's second argument.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.p3.ui.components.matching.TrackMatchHandler

private class OpenPlatformCandidateReference(
    private val handler: TrackMatchHandler,
) : (CapturePlatformSearchCandidate) -> Unit {
    override fun invoke(candidate: CapturePlatformSearchCandidate) {
        handler.handleCandidate(candidate, null)
    }
}
