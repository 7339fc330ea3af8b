/*
 * Looks up a database at the path fixed at construction and returns the DatabaseLookupResult that
 * PlatformFiles.lookupDatabase produces for it.
 */
package com.velnoro.p3.ui.shell.settings.actions

import com.velnoro.p3.platform.storage.DatabaseLookupResult
import com.velnoro.p3.platform.storage.PlatformFiles
import kotlinx.coroutines.CoroutineScope

class LocationResolver(
    private val path: String,
) {
    suspend fun resolveLocation(
        scope: CoroutineScope,
    ): DatabaseLookupResult = PlatformFiles.lookupDatabase(path)
}
