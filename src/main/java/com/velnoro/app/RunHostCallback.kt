/*
 * Suspend function object that runs the holder's current back callback, or does nothing when none
 * is set.
 */
package com.velnoro.app

import com.velnoro.mobile.ui.shell.host.BackCallbackHolder
import kotlinx.coroutines.CoroutineScope

private class RunHostCallback : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        BackCallbackHolder.currentCallback()?.invoke()
    }
}
