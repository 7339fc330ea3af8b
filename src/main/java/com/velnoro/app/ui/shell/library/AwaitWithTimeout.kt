package com.velnoro.app.ui.shell.library

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

suspend fun <T> awaitWithTimeout(
    onTimeoutCallback: () -> Unit,
    block: suspend () -> T,
): T =
    coroutineScope {
        // Started in the child scope so the caller is suspended until it finishes and its failure
        // propagates.
        val job = async { block() }
        select {
            job.onAwait { it }
            // If the result is not ready within 500 ms, notify and keep waiting for it.
            onTimeout(500L) {
                onTimeoutCallback()
                job.await()
            }
        }
    }
