/*
 * Function object that forwards each call to the service's startSyncAll().
 */
package com.velnoro.app

import com.velnoro.p3.domain.sync.BackgroundSyncService

class StartSyncAllRef(private val receiver: BackgroundSyncService) : () -> Unit {
    override fun invoke() {
        receiver.startSyncAll()
    }
}
