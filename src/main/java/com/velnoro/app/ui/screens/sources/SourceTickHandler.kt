/*
 * Its one suspend handler takes a tick and a BandcampAuthState and returns Unit.
 */
package com.velnoro.app.ui.screens.sources

import com.velnoro.tangle.platform.BandcampAuthState

internal class SourceTickHandler {
    // Both values are ignored.
    suspend fun invokeTick(
        tick: Long,
        authState: BandcampAuthState,
    ) = Unit
}
