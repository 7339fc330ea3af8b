/*
 * Turns feedback messages and a syncing flag into compact notice candidates, then picks one to
 * show. Feedback is sorted into categories by key, and keys with no category are dropped;
 * track-matching feedback is built separately so it can use per-list review counts. The composable
 * collects the feedback and match flows, falling back to empty flows when a source is null, and
 * rebuilds the candidates on every recomposition. The dismissed cause id is passed to
 * CompactNoticePresenter.choose only while some candidate still has that causeId; after that it is
 * cleared.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.velnoro.p3.domain.combine.CombineMatch
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.player.ui.shell.compact.CompactNoticeCandidate
import com.velnoro.player.ui.shell.compact.CompactNoticeCategory
import com.velnoro.player.ui.shell.compact.CompactNoticePresenter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Prefix match on the key, so "sync-failed:42" maps to SyncFailed, while the two track-matching
 * keys must match exactly; null keeps the feedback out of compact notices.
 */
private fun noticeCategoryOf(feedback: FeedbackMessage): CompactNoticeCategory? {
    val noticeKey = feedback.key
    return when {
        noticeKey.startsWith("sync-authentication:") -> CompactNoticeCategory.AccountDisconnected
        noticeKey.startsWith("sync-failed:") || noticeKey.startsWith("file-source-access:") ->
            CompactNoticeCategory.SyncFailed

        noticeKey == "combine-track-matching" || noticeKey == "combine-track-matching-done" ->
            CompactNoticeCategory.FindingTracks

        else -> null
    }
}

fun buildNotices(
    feedbacks: List<FeedbackMessage>,
    syncing: Boolean,
    reviewCounts: ReviewCountState,
): List<CompactNoticeCandidate> {
    // Order follows the feedback list; causeId joins the key with the message, the fallback, or
    // "", so a new message under the same key yields a new id that the old dismissal no longer
    // matches.
    val notices = feedbacks.mapNotNull { feedback ->
        val category = noticeCategoryOf(feedback) ?: return@mapNotNull null
        if (category == CompactNoticeCategory.FindingTracks) {
            return@mapNotNull buildFindingTracksNotice(feedback, reviewCounts)
        }
        CompactNoticeCandidate(
            causeId = "${feedback.key}|${feedback.message ?: feedback.fallbackMessage ?: ""}",
            category = category,
            title = feedback.title,
            message = feedback.message ?: feedback.fallbackMessage,
            actionText = feedback.actionText,
            onAction = feedback.onAction,
        )
    }.toMutableList()
    // Appended last with a fixed causeId, so dismissing it stays matched for as long as syncing
    // remains true.
    if (syncing) {
        notices.add(
            CompactNoticeCandidate(
                causeId = "syncing",
                category = CompactNoticeCategory.Syncing,
                title = "Syncing…",
            ),
        )
    }
    return notices
}

// Track-matching notices: the finished state offers its own actions; while
// matching, a review action appears only when exactly one list has checks
// waiting.
private fun buildFindingTracksNotice(
    feedback: FeedbackMessage,
    reviewCounts: ReviewCountState,
): CompactNoticeCandidate {
    // The finished state uses key plus message as its causeId, and shows "Sync now" only when an
    // action exists.
    if (feedback.key == "combine-track-matching-done") {
        return CompactNoticeCandidate(
            causeId = "${feedback.key}|${feedback.message ?: ""}",
            category = CompactNoticeCategory.FindingTracks,
            title = feedback.message ?: feedback.title,
            actionText = if (feedback.onAction != null) "Sync now" else null,
            onAction = feedback.onAction,
            secondaryActionText = feedback.secondaryActionText,
            onSecondaryAction = feedback.onSecondaryAction,
        )
    }
    // Lists with zero pending checks are ignored; {7: 2, 9: 0} leaves one entry and gives "Review
    // 2 checks", while {7: 2, 9: 1} or no entries give no action.
    val dueCounts = reviewCounts.needsCheckByList.filterValues { it > 0 }
    val flaggedActionText = dueCounts.entries.singleOrNull()?.let { (_, count) ->
        if (count == 1) "Review 1 check" else "Review $count checks"
    }
    val flaggedAction: (() -> Unit)? = dueCounts.entries.singleOrNull()
        ?.let { entry -> { invokeCheckAction(reviewCounts, entry.key) } }
    // causeId is just the key, so progress and detail updates keep a dismissal in force; the title
    // skips null parts, and both null give "".
    return CompactNoticeCandidate(
        causeId = feedback.key,
        category = CompactNoticeCategory.FindingTracks,
        title = listOfNotNull(feedback.title, feedback.detail).joinToString(" · "),
        actionText = flaggedActionText,
        onAction = flaggedAction,
        progress = feedback.progress,
        secondaryActionText = if (feedback.onStop != null) "Stop looking" else null,
        onSecondaryAction = feedback.onStop,
    )
}

private fun invokeCheckAction(reviewCounts: ReviewCountState, listId: Long) {
    reviewCounts.onReview(listId)
}

// Keeps the dismissed id only while a notice with that cause is still listed.
fun matchNoticeId(dismissedId: String?, notices: List<CompactNoticeCandidate>): String? {
    // No dismissal in means nothing to keep.
    dismissedId ?: return null
    return dismissedId.takeIf { id -> notices.any { it.causeId == id } }
}

@Composable
internal fun rememberCompactNoticeState(
    syncing: Boolean,
    feedbackSink: FeedbackSink?,
    combineMatches: StateFlow<Map<Long, CombineMatch>>? = null,
    onReview: (Long) -> Unit = { _ -> },
): CompactNoticeState {
    // Keyed on the sink so the fallback flow stays the same object across recompositions.
    val feedbackSource = remember(feedbackSink) {
        feedbackSink?.feedbacks ?: MutableStateFlow(emptyList())
    }
    val allFeedbacks by feedbackSource.collectAsState()
    // Per-list counts of matches that need a check.
    val matchSource = remember(combineMatches) { combineMatches ?: MutableStateFlow(emptyMap()) }
    val matchesById by matchSource.collectAsState()
    // Rebuilt only when the match map or the callback changes; each list maps to its toReview
    // count.
    val reviewCounts = remember(matchesById, onReview) {
        ReviewCountState(
            needsCheckByList = matchesById.mapValues { (_, match) -> match.toReview },
            onReview = onReview,
        )
    }
    // Plain remember, so the dismissal is lost when this leaves composition.
    var dismissedId by remember { mutableStateOf<String?>(null) }
    val notices = buildNotices(allFeedbacks, syncing, reviewCounts)
    val activeId = matchNoticeId(dismissedId, notices)
    // Clears a dismissal whose notice has left the list, so it cannot match an unrelated later
    // notice.
    LaunchedEffect(dismissedId, activeId) {
        if (dismissedId != null && activeId == null) dismissedId = null
    }
    val notice = CompactNoticePresenter.choose(notices, activeId)
    // Captures the notice shown at this composition, so dismiss records that notice's causeId;
    // with no notice it does nothing.
    val onDismissNotice = remember(notice) {
        {
            if (notice != null) {
                dismissedId = notice.causeId
            }
        }
    }
    return CompactNoticeState(
        notice = notice,
        onDismissNotice = onDismissNotice,
    )
}
