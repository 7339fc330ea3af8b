/*
 * Cleans up console output line by line. decide drops blank lines and Paging library chatter, and
 * tracks multi-line Paging dumps through a flag that the caller carries from one call to the next.
 * colorize adds ANSI colors to lines that match the category-level pattern. redirectOutput
 * installs LogLineStream over System.out, which splits output into lines and calls decide and then
 * colorize for each one, feeding the returned block flag back into the next decide.
 */
package com.velnoro.p3.logging

import java.io.PrintStream

/**
 * Filters Paging debug output from stdout and colorizes lines of the form `[Category] LEVEL: message`
 * unless the `NO_COLOR` environment variable is set.
 */
object ConsoleLogger {
    private const val ANSI_RESET = "\u001b[0m"
    private const val ANSI_DIM = "\u001b[2m"
    private const val ANSI_RED = "\u001b[31m"
    private const val ANSI_GREEN = "\u001b[32m"
    private const val ANSI_YELLOW = "\u001b[33m"
    private const val ANSI_CYAN = "\u001b[36m"
    private const val ANSI_GRAY_DIM = "\u001b[90m"

    private val pagingMessages = listOf(
        "Generated new PagingSource",
        "Sent PageEvent",
        "Collected PageEvent",
        "Start REFRESH",
        "End REFRESH",
        "Start APPEND",
        "End APPEND",
        "Start PREPEND",
        "End PREPEND",
        "Presenting data:",
        "Accessing item index",
        "Invalidated PagingSource",
        "Refresh key null returned",
        "Refresh signal received"
    )
    /**
     * Captures the category, a single level letter and the message: "[Net] W: timeout" gives Net,
     * W and timeout, while a line with leading spaces or a lowercase level does not match.
     */
    private val linePattern = "^\\[([^\\]]+)] ([DIWE]): (.*)$".toRegex()

    data class LineDecision(val suppress: Boolean, val suppressPagingBlock: Boolean)

    fun redirectOutput(stream: PrintStream = System.out) {
        // Autoflush makes println and every byte-array write flush the wrapper, so text printed
        // without a trailing newline still goes out as its own line.
        System.setOut(PrintStream(LogLineStream(stream), true))
    }

    /**
     * Decides whether a line is hidden. Paging messages that open a multi-line block keep
     * suppressing following lines until a line consisting of `)` closes it.
     */
    fun decide(line: String, insidePagingBlock: Boolean): LineDecision {
        val trimmed = line.trim()
        // Blank lines are hidden but leave the block flag as it was, so an empty line inside a
        // dump does not end it.
        if (trimmed.isEmpty()) return LineDecision(suppress = true, suppressPagingBlock = insidePagingBlock)
        if (pagingMessages.any { trimmed.startsWith(it) }) {
            // A Paging line always resets the flag: "Sent PageEvent(" opens a block, while "End
            // REFRESH" ends any block in progress.
            val opensBlock = trimmed.endsWith("(") || trimmed == "Presenting data:"
            return LineDecision(suppress = true, suppressPagingBlock = opensBlock)
        }
        if (insidePagingBlock) {
            // The closing ")" is itself hidden, and only the line after it can print.
            val carryOnSuppressing = trimmed != ")"
            return LineDecision(suppress = true, suppressPagingBlock = carryOnSuppressing)
        }
        return LineDecision(suppress = false, suppressPagingBlock = false)
    }

    fun colorize(line: String, enabled: Boolean = isColorEnabled()): String {
        if (!enabled) return line
        val match = linePattern.matchEntire(line) ?: return line
        val (category, level, message) = match.destructured
        // The regex admits only D, I, W or E, so every matched line gets a level color.
        val levelColor = when (level) {
            "E" -> ANSI_RED
            "W" -> ANSI_YELLOW
            "I" -> ANSI_GREEN
            "D" -> ANSI_GRAY_DIM
            else -> ""
        }
        val categoryColor = ANSI_CYAN
        return buildString {
            append(ANSI_DIM).append('[').append(categoryColor).append(category).append(ANSI_RESET).append(ANSI_DIM).append(']')
            append(ANSI_RESET).append(' ')
            append(levelColor).append(level).append(ANSI_RESET)
            append(": ")
            append(message)
        }
    }

    /**
     * Any value of NO_COLOR, even an empty one, turns color off.
     */
    fun isColorEnabled(): Boolean = System.getenv("NO_COLOR") == null
}
