/*
 * Hands any collection of sources passed to it on to startSyncOf of the held
 * BackgroundSyncService.
 */
package com.velnoro.app

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.BackgroundSyncService

private class StartSyncOfReference(
    private val ext: BackgroundSyncService,
) : (Collection<Source>) -> Unit {
    override fun invoke(p1: Collection<Source>) = ext.startSyncOf(p1)
}
