package com.velnoro.p3.platform.matchcache

import com.velnoro.p3.platform.tangle.PlaylistMatchReadiness
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * The matching work (searching the music services, writing what was found) that waits for a
 * network: work is run while [readiness] says matching can run, and otherwise stays queued until
 * the next [drain], which also runs whenever matching becomes ready.
 */
class MatchQueue(
    private val readiness: PlaylistMatchReadiness,
    private val scope: CoroutineScope,
) {
    private val pending = ConcurrentLinkedQueue<suspend () -> Unit>()
    private val running = ConcurrentLinkedQueue<Job>()

    init {
        scope.launch { readiness.ready.collect { ready -> if (ready) drain() } }
    }

    fun submit(work: suspend () -> Unit) {
        pending += work
        drain()
    }

    /** Starts the queued work if matching can run now; otherwise leaves it queued. */
    fun drain() {
        if (!readiness.ready.value) return
        while (true) {
            val work = pending.poll() ?: break
            val job = scope.launch { work() }
            running += job
            job.invokeOnCompletion { running.remove(job) }
        }
    }

    /** Waits until the work that has started is done (the work still queued waits for a network). */
    suspend fun flush() {
        running.toList().joinAll()
    }
}
