/*
 * One process-wide Unit signal that only this object can emit and others collect.
 */
package com.velnoro.mobile.ui.shell.host

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Process-wide signal without replay, exposed read-only. */
object ShellEvents {
    /**
     * One spare buffer slot lets tryEmit succeed while a collector is busy.
     */
    private val mutableAdmittedOpenStarted = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val admittedOpenStarted: SharedFlow<Unit> = mutableAdmittedOpenStarted.asSharedFlow()
}
