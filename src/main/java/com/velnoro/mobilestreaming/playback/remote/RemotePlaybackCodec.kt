package com.velnoro.mobilestreaming.playback.remote

/**
 * Parsing and script-building for remote-control sessions.
 */
object RemotePlaybackCodec {
    /** Parse a "phase|position|duration|session|error|preview|sourceId" status line. */
    fun parseStatus(message: String): RemotePlaybackStatus? {
        val parts = message.trim().split('|')
        // Only phase, position and duration are checked before the session field; fields from the
        // fifth on are optional and read with getOrNull.
        if (parts.size < 4) return null
        val phase = RemotePlaybackPhase.entries.firstOrNull { it.name.equals(parts[0], ignoreCase = true) }
            ?: return null
        // A blank session field makes the whole line unusable, so the status is dropped rather
        // than given an empty session.
        val session = parts[3].ifBlank { return null }
        // The seventh field, the source id, is split off with a limit so it keeps any further pipes.
        return RemotePlaybackStatus(
            session = session,
            phase = phase,
            positionMs = parts[1].toLongOrNull()?.coerceAtLeast(0) ?: 0,
            durationMs = parts[2].toLongOrNull()?.coerceAtLeast(0) ?: 0,
            errorCode = parts.getOrNull(4)?.ifBlank { null },
            isPreview = parts.getOrNull(5) == "1",
            sourceId = message.trim().split('|', limit = 7).getOrNull(6)?.ifBlank { null },
        )
    }

    /**
     * Parse a device-list reply: the enumeration's session id on the first line, then
     * one "kind|inUse|name" line per device. Lines without a name are skipped.
     */
    fun parseDevices(message: String): Pair<String, List<RemoteDevice>>? {
        val lines = message.split('\n')
        // An empty or blank first line means there is no session, so the whole reply is rejected.
        val session = lines.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val devices = lines.drop(1).mapNotNull { line ->
            val parts = line.split('|', limit = 3)
            // A line with fewer than three fields, or a blank name, yields null and is skipped.
            parts.getOrNull(2)?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { RemoteDevice(it, parts[0] == "this", parts.getOrNull(1) == "1") }
        }
        return session to devices
    }

    /** Split "id|tail" on the FIRST pipe, leaving any later pipes inside the tail. */
    fun splitAtPipe(message: String): Pair<String, String?>? {
        // substringBefore with an empty default yields "" when there is no pipe, so a message
        // without a pipe is rejected here rather than taken as a bare id.
        val head = message.substringBefore('|', "").trim().takeIf { it.isNotEmpty() } ?: return null
        // With a pipe present, the tail keeps every later pipe; "a|b|c" gives "a" to "b|c", and
        // "a|" gives a null tail.
        val tail = message.substringAfter('|').trim().ifEmpty { null }
        return head to tail
    }

    /** Build the JS that routes a transport command to the session's engine. */
    fun buildCommandScript(command: RemoteCommand): String {
        val (action, position) = when (command) {
            is RemoteCommand.SetPlaying -> (if (command.playing) "play" else "pause") to 0L
            is RemoteCommand.Seek -> "seek" to command.positionMs
            is RemoteCommand.ListDevices ->
                return "window.p3Remote && window.p3Remote.devices && window.p3Remote.devices('${command.session.sanitizeId()}');"
            is RemoteCommand.ConnectDevice ->
                return "window.p3Remote && window.p3Remote.connect && window.p3Remote.connect('${command.session.sanitizeId()}'," +
                    "${command.device.name.toJsString()},${command.device.isThisPlayer});"
            is RemoteCommand.Load ->
                return "window.p3Remote && window.p3Remote.load('${command.session.sanitizeId()}'," +
                    "${command.sourceId.toJsString()});"
        }
        // Play and pause send 0 as the position; only Seek carries a real one.
        return "window.p3Remote && window.p3Remote.command('${command.session.sanitizeId()}','$action',$position);"
    }

    /** Drop the session id to safe characters so it can be embedded in a quoted JS literal. */
    private fun String.sanitizeId(): String = filter { it.isLetterOrDigit() || it == '-' || it == '_' }

    /**
     * Quote the receiver as a JS string literal: escape the quote, backslash,
     * newlines, and `<` (so the string can never break out of its literal or form a
     * `</script`).
     */
    @JvmName("quote")
    fun toJsString(value: String): String = value.toJsString()

    fun String.toJsString(): String = buildString {
        // The literal is always single-quoted, matching the quote escaped inside it.
        append('\'')
        for (c in this@toJsString) {
            when (c) {
                '\\' -> append("\\\\")
                '\'' -> append("\\'")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '<' -> append("\\x3C")
                else -> append(c)
            }
        }
        append('\'')
    }

    /**
     * Substitute [core] for the `/*P3_REMOTE_CORE*/` marker in [template]. The core is
     * inserted verbatim.
     */
    fun injectCore(template: String, core: String): String =
        template.replace("/*P3_REMOTE_CORE*/", core)

    /**
     * Build the player page for [source]: its resource path, and a base URL whose query
     * carries the session id and the source's id under the source's parameter name.
     */
    fun buildPage(
        source: RemotePlayerSource,
        sessionId: String,
    ): RemotePlayerPage {
        val query = buildString {
            // Percent-encode both values so an '&' or '=' in them cannot split the query.
            append("?session=").append(sessionId.percentEncode())
            // The parameter name is not encoded; it comes from the source's fixed idParam.
            append('&').append(source.idParam).append('=').append(source.id.percentEncode())
        }
        return RemotePlayerPage(
            resourcePath = source.resourcePath,
            baseUrl = "https://player.example/$query",
        )
    }

    /**
     * Percent-encode a query-parameter value into pure US-ASCII: unreserved characters
     * pass through, everything else becomes %XX per UTF-8 octet.
     */
    private fun String.percentEncode(): String = buildString {
        for (byte in this@percentEncode.encodeToByteArray()) {
            val ch = byte.toInt().toChar()
            // Each UTF-8 byte is read as a char, so bytes of a multi-byte character map to codes
            // of 128 or more and are escaped; "é" becomes "%C3%A9".
            if (ch.isLetterOrDigit() && ch.code < 128 || ch == '-' || ch == '_' || ch == '.' || ch == '~') {
                append(ch)
            } else {
                append('%')
                // The high nibble comes first; masking with 0xF drops the sign bits of a negative
                // byte, so 0xC3 gives 'C' then '3'.
                append("0123456789ABCDEF"[(byte.toInt() shr 4) and 0xF])
                append("0123456789ABCDEF"[byte.toInt() and 0xF])
            }
        }
    }
}
