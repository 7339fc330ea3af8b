package com.velnoro.p3.domain.update

import com.velnoro.p3.data.room.DatabaseLocation
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import kotlin.concurrent.thread

/**
 * One running instance per data folder. The first instance holds a lock on `instance.lock` and
 * listens on a loopback port that it writes to `instance.port`; a later instance sends its link
 * there and quits. A link is one line; an empty line asks the running instance only to come to
 * the front and reaches the listener as null. Links that arrive before the listener is set wait
 * for it.
 */
private object SingleInstance {
    var lock: FileLock? = null
    var listener: ((String?) -> Unit)? = null
    val waiting = mutableListOf<String?>()

    fun file(name: String) = File(DatabaseLocation.dataFolder().apply { mkdirs() }, name)

    fun deliver(link: String?) {
        val current = synchronized(this) { listener.also { if (it == null) waiting += link } }
        current?.invoke(link)
    }
}

/** True when this is the only running instance; it then takes links from later instances. */
fun acquireSingleInstanceLock(): Boolean = synchronized(SingleInstance) {
    if (SingleInstance.lock != null) return false
    val channel = RandomAccessFile(SingleInstance.file("instance.lock"), "rw").channel
    val lock = try { channel.tryLock() } catch (_: OverlappingFileLockException) { null }
    if (lock == null) {
        channel.close()
        return false
    }
    SingleInstance.lock = lock
    val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    SingleInstance.file("instance.port").writeText(server.localPort.toString())
    thread(isDaemon = true, name = "single-instance") {
        while (true) {
            val link = runCatching { server.accept().use { it.getInputStream().bufferedReader().readLine() } }.getOrNull()
            SingleInstance.deliver(link?.ifBlank { null })
        }
    }
    true
}

/** Hands [link] (null: only come to the front) to the running instance; false when none answers. */
fun forwardToRunningInstance(link: String?): Boolean = runCatching {
    val port = SingleInstance.file("instance.port").readText().trim().toInt()
    Socket().use { socket ->
        socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2_000)
        socket.getOutputStream().write(((link ?: "") + "\n").toByteArray())
    }
}.isSuccess

/** Receives the links that later instances forward, including those that arrived earlier. */
fun setDeepLinkListener(listener: (String?) -> Unit) {
    val waiting = synchronized(SingleInstance) {
        SingleInstance.listener = listener
        SingleInstance.waiting.toList().also { SingleInstance.waiting.clear() }
    }
    waiting.forEach(listener)
}
