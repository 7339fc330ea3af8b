package com.velnoro.app.ui.screens.tracks.playlist

/** Loader that yields no track ids. */
private class EmptyKeysLambda {
    /**
     * Returns null rather than an empty list, the same value a failed lookup yields.
     */
    suspend fun runSuspended(): List<Long>? = null
}
