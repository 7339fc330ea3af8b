/*
 * Binds stopSync on the given BackgroundSyncService into a callback taking a Source.
 */
package com.velnoro.app

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.BackgroundSyncService

internal fun SyncStopFunction(service: BackgroundSyncService): (Source) -> Unit = service::stopSync
