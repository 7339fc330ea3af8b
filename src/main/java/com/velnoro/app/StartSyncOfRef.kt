/*
 * Function object that hands the given sources unchanged to the service's startSyncOf().
 */
package com.velnoro.app

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.BackgroundSyncService

class StartSyncOfRef(private val receiver: BackgroundSyncService) : (Collection<out Source>) -> Unit {
    override fun invoke(sources: Collection<out Source>) {
        receiver.startSyncOf(sources)
    }
}
