/*
 * Refreshes the downloads source when invoked, but only if enabled was true at construction;
 * otherwise invoking does nothing.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.platform.bandcampdownloads.BandcampDownloads
import kotlinx.coroutines.CoroutineScope

private class SyncDownloadsLambda(
    private val enabled: Boolean,
    private val downloads: BandcampDownloads,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (enabled) {
            downloads.refresh()
        }
    }
}
