/*
 * Snapshot of one Bandcamp connect attempt: in-progress and finished flags, plus a nullable error
 * for full-access and for profile connection.
 */
package com.velnoro.app.ui.screens.sources

import com.velnoro.tangle.platform.BandcampFullAccessConnectError
import com.velnoro.tangle.platform.BandcampProfileConnectError

data class BandcampConnectAttempt(
    val inProgress: Boolean = false,
    val fullAccessError: BandcampFullAccessConnectError? = null,
    val profileError: BandcampProfileConnectError? = null,
    val finished: Boolean = false,
)
