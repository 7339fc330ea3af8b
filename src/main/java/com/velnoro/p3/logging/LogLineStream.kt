/*
 * Turns single-byte writes into whole lines for ConsoleLogger. Bytes gather in pending until a
 * newline, are then decoded into buffer, and each complete line goes through decide and colorize
 * before println on the delegate. The Paging block flag lives here between lines, so lines must
 * pass through writeLine in order.
 */
package com.velnoro.p3.logging

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream

internal class LogLineStream(
    private val delegate: PrintStream
) : OutputStream() {
    private val buffer = StringBuilder()
    private val pending = ByteArrayOutputStream()
    private var pagingBlockSuppressed = false

    override fun write(b: Int) {
        // Bytes are held until a newline so that multibyte characters are decoded whole.
        pending.write(b)
        // Only the newline byte is tested; in UTF-8, bytes inside a multibyte character never
        // equal 0x0A, so such a character is not split across lines.
        val ch = b.toChar()
        if (ch == '\n') {
            drainPending()
            flushBuffer(false)
        }
    }

    override fun flush() {
        drainPending()
        // Any trailing text without a newline is emitted as a complete line, so a later write
        // starts a fresh line.
        flushBuffer(true)
        delegate.flush()
    }

    private fun drainPending() {
        buffer.append(pending.toString())
        pending.reset()
    }

    private fun flushBuffer(flushAll: Boolean) {
        while (true) {
            // With buffer "a\nb" the loop writes "a", keeps "b", and returns, unless flushAll
            // sends "b" as well.
            val newlineIndex = buffer.indexOf("\n")
            if (newlineIndex == -1) {
                if (flushAll && buffer.isNotEmpty()) {
                    writeLine(buffer.toString())
                    buffer.setLength(0)
                }
                return
            }
            val line = buffer.substring(0, newlineIndex)
            writeLine(line)
            buffer.delete(0, newlineIndex + 1)
        }
    }

    private fun writeLine(line: String) {
        val decision = ConsoleLogger.decide(line, pagingBlockSuppressed)
        pagingBlockSuppressed = decision.suppressPagingBlock
        if (decision.suppress) return
        val processed = ConsoleLogger.colorize(line)
        delegate.println(processed)
    }
}
