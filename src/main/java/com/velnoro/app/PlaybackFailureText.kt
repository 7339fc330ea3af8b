package com.velnoro.app

import com.velnoro.p3.domain.playback.core.PlayerLoadFailureClassification

/** The words of the player's failure cards and the reason codes its analytics send. */
internal object PlaybackFailureText {
    fun reasonFor(classification: PlayerLoadFailureClassification): String = failureCode(classification)

    /** The card's message for the file or address that failed; a blank detail gives the plain sentence. */
    fun messageFor(detail: String): String =
        if (detail.isBlank()) "Mixdeck couldn\u2019t play this track." else trimTrailingDot("Mixdeck couldn\u2019t play $detail")
}
