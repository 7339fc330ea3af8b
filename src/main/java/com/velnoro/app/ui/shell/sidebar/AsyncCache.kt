package com.velnoro.app.ui.shell.sidebar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coroutine-deduped cache of async loads.
 *
 * Concurrent requests for one key share one lazily started [kotlinx.coroutines.Deferred]. Each
 * entry records the `version()` sampled when it was created; a caller that wants a newer version
 * waits for the older load to finish and then starts a fresh one. Completed entries are dropped
 * on every call, so only in-flight loads are shared.
 *
 * Thread-safe from any caller.
 */
internal class AsyncCache<K : Any, V>(private val scope: CoroutineScope) {
  private class Entry<V>(val version: Long, val deferred: Deferred<Result<V>>)

  private val mutex = Mutex()
  private val entries = HashMap<K, Entry<V>>()

  /**
   * desired is sampled once before the loop; each retry compares against this same value, so a
   * newer version arriving mid-wait does not move the target.
   */
  suspend fun getOrLoad(key: K, version: () -> Long, load: suspend () -> V): V {
    val desired = version()
    while (true) {
      val entry: Entry<V>
      val owns: Boolean
      mutex.withLock {
        // Dropping finished entries first means a completed or failed load is never reused; the
        // next caller starts a fresh one.
        entries.values.removeAll { it.deferred.isCompleted }
        val existing = entries[key]
        if (existing == null) {
          entry =
            Entry(version(), scope.async(start = CoroutineStart.LAZY) { runCatching { load() } })
          entries[key] = entry
          owns = true
        } else {
          entry = existing
          // An entry at or above the wanted version is shared; an older one must finish before
          // this caller retries.
          owns = existing.version >= desired
        }
      }
      if (!owns) {
        entry.deferred.join() // stale version — let the older load finish first
        continue
      }
      // LAZY start means await() here is what begins the load; a failure captured by runCatching
      // is rethrown to every sharing caller.
      return entry.deferred.await().getOrThrow()
    }
  }
}
