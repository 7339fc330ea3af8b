package com.velnoro.pipeline.ui.artwork

import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Coalescing key → suspending-loader map.
 *
 * Guarantees that concurrent [getOrLoad] calls for the same key share a single in-flight load.
 * Late joiners wait for the in-flight result, never start their own. The entry is dropped once
 * its load finishes, so a later call for the same key loads again.
 */
internal class CoalescingCache<K : Any, V : Any>(
    private val scope: CoroutineScope,
) {
    private val mutex = Mutex()

    /** In-flight loads by key. [mutex] guards every access. */
    private val deferreds = HashMap<K, CompletableDeferred<V>>()

    /**
     * Returns the result of [load] for [key], coalesced with any concurrent caller for the same
     * key.
     *
     * The load runs in [scope] (not the caller's), so callers that cancel don't poison other
     * callers sharing the deferred.
     */
    internal suspend fun getOrLoad(key: K, load: suspend () -> V): V {
        // Only the caller that created the entry under the lock launches the load.
        var leader = false
        val deferred = mutex.withLock {
            deferreds.getOrPut(key) {
                leader = true
                CompletableDeferred()
            }
        }
        if (leader) {
            // ATOMIC start means the block runs even if scope is already cancelled, so the entry
            // is still removed and the deferred completed rather than leaving waiters suspended
            // forever.
            scope.launch(start = CoroutineStart.ATOMIC) {
                // runCatching also captures CancellationException, so waiters receive the
                // cancellation as their result.
                val result = runCatching { load() }
                // Entry cleanup on every exit path — normal completion, failure and
                // cancellation — so an incomplete deferred is never left in the map.
                // Shielded so a cancelled coroutine can still run the suspending mutex work.
                withContext(NonCancellable) {
                    mutex.withLock { deferreds.remove(key) }
                }
                // Completed only after removal, so a caller arriving after completion starts a
                // fresh load instead of reusing this finished result.
                deferred.completeWith(result)
                val error = result.exceptionOrNull()
                // Match kotlinx.coroutines async(): rethrow cancellation.
                if (error is CancellationException) throw error
            }
        }
        // Cancelling this caller cancels only its await, never the shared load.
        return deferred.await()
    }
}
