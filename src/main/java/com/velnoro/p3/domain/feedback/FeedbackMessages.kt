package com.velnoro.p3.domain.feedback

/**
 * Ids of the messages that are shown and dismissed from different places. The compact shell
 * sorts its notices by the sync-authentication:, sync-failed: and file-source-access: prefixes.
 */
object FeedbackMessages {
    fun keyFor(name: Any): String = "feedback:$name"
    fun syncKey(sourceId: Long): String = "sync-authentication:$sourceId"
    fun failedKey(sourceId: Long): String = "sync-failed:$sourceId"
    fun fileErrorKey(sourceId: Long): String = "file-source-access:$sourceId"
    fun cancelKey(sourceId: Long): String = "sync-cancelled:$sourceId"
    fun idFor(sourceId: Long): String = "sync-up-to-date:$sourceId"
}
