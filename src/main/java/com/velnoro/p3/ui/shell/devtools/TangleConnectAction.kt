package com.velnoro.p3.ui.shell.devtools

import com.velnoro.p3.platform.tangle.ServerEnvironment
import com.velnoro.p3.platform.tangle.ServerEnvironmentSource
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that sets the given server environment on the source. */
class TangleConnectAction(
    private val source: ServerEnvironmentSource,
    private val environment: ServerEnvironment,
) {
    /**
     * The scope parameter is never used here; the environment is set directly in the calling
     * coroutine, so cancellation follows the caller.
     */
    suspend fun runInScope(scope: CoroutineScope) {
        source.setEnvironment(environment)
    }
}
