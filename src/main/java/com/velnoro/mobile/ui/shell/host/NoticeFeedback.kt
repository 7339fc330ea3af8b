package com.velnoro.mobile.ui.shell.host

import com.velnoro.p3.domain.feedback.FeedbackMessage

/**
 * The messages that the compact shell shows in its own notice bar, so the feedback host leaves them
 * out there: the keys that noticeCategoryOf (CompactNoticeHost) gives a category, and the update
 * notice. Update-available messages count as notice feedback but get no category, so buildNotices
 * never turns them into candidates.
 */
fun isNoticeFeedback(feedback: FeedbackMessage): Boolean {
    val key = feedback.key
    return noticeKeyPrefixes.any(key::startsWith) || key in noticeKeys
}

private val noticeKeyPrefixes = listOf("sync-authentication:", "sync-failed:", "file-source-access:")

private val noticeKeys = setOf("combine-track-matching", "combine-track-matching-done", "update-available")
