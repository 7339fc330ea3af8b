package com.velnoro.p3.app.power

import kotlinx.coroutines.flow.StateFlow

/** Whether the computer may go to sleep now: false while music plays or a sync runs. */
interface SleepPolicy {
    val sleepAllowed: StateFlow<Boolean>
}
