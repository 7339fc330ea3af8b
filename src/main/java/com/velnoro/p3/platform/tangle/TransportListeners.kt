package com.velnoro.p3.platform.tangle

import java.net.NetworkInterface
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/** The names of the network interfaces that are up, loopback left out: the network transport. */
internal fun activeTransports(): Set<String> =
    runCatching {
        NetworkInterface.networkInterfaces()
            .filter { it.isUp && !it.isLoopback }
            .map { it.name }
            .toList()
            .toSet()
    }.getOrDefault(emptySet())

/** Calls its listeners when the network transport changes (an interface comes up or goes down). */
class TransportListeners(private val scope: CoroutineScope) {
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private var polling: Job? = null

    @Synchronized
    fun addListener(listener: () -> Unit) {
        listeners += listener
        if (polling != null) return
        polling = scope.launch {
            var last = activeTransports()
            while (isActive) {
                delay(5.seconds)
                val now = activeTransports()
                if (now != last) listeners.forEach { it() }
                last = now
            }
        }
    }
}
