package com.velnoro.p3.platform.versions

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/** The names of the library's backup files: `tangle-backup-<yyyyMMdd-HHmmss>.db`. */
object FileVersions {
    private const val PREFIX = "tangle-backup-"
    private const val SUFFIX = ".db"
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
    private val display = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** One backup file, ordered by the time in its name. */
    data class BackupEntry(val fileName: String, val createdAt: LocalDateTime) : Comparable<BackupEntry> {
        val displayName: String get() = display.format(createdAt)

        fun path(): String = fileName

        override fun compareTo(other: BackupEntry): Int = createdAt.compareTo(other.createdAt)

        companion object {
            fun parse(fileName: String): BackupEntry? = parseEntry(fileName)
        }
    }

    /** Null for a name that is not a backup's. */
    fun parseEntry(fileName: String): BackupEntry? {
        if (!fileName.startsWith(PREFIX) || !fileName.endsWith(SUFFIX)) return null
        val time = fileName.removePrefix(PREFIX).removeSuffix(SUFFIX)
        return try {
            BackupEntry(fileName, LocalDateTime.parse(time, stamp))
        } catch (_: DateTimeParseException) {
            null
        }
    }

    fun fileNameFor(time: LocalDateTime): String = PREFIX + stamp.format(time) + SUFFIX
}
