/*
 * Drives combining and detaching of linked tag lists from a dialog. Repository calls run on the
 * supplied coroutine scope, and outcomes are reported through the feedback sink and the onMessage
 * callback. Combining hides the target suggestion in the combine session before linking and
 * restores it if linking fails. Detaching unlinks each tag on its own, then passes the detached
 * tags and their former group peers to the merge service. Any failure shows a persistent error
 * whose Retry action dismisses it and runs the operation again; a detach retry covers only the
 * tags that failed.
 */
package com.velnoro.app.ui.shell.dialogs

import arrow.core.Either
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.merge.MergeService
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.ui.menus.TagMenuController
import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CombineDetachListsController(
    private val tagRepository: TagRepository,
    private val menuFactory: TagMenuController,
    private val feedbackChannel: FeedbackSink,
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val combineSession: CombineViewModel,
    private val mergeService: MergeService,
) {
    private companion object {
        const val TAG = "CombineDetachListsController"
    }

    /**
     * Makes one repository call for all resolved tags. Items with no matching tag are left out of
     * the result. A resolved tag missing from the repository's map gets an empty set.
     */
    suspend fun resolveTrackIdsForItems(
        items: List<CombineListCandidate>,
        tags: List<Tag>,
    ): Map<String, Set<Long>> {
        val resolvedTags = items.mapNotNull { item ->
            val tag = findTag(item.id, tags) ?: return@mapNotNull null
            item.id to tag
        }
        val idsByTag = tagRepository.getTrackIdsByTags(resolvedTags.map { it.second })
        return resolvedTags.associate { (key, tag) -> key to idsByTag[tag].orEmpty() }
    }

    fun combineLists(items: List<CombineListCandidate>, tags: List<Tag>, dialogKey: String, targetKey: String) {
        val tagsToCombine = menuFactory.filterTags(matchTagsInOrder(items, tags))
        // The suggestion is hidden before the asynchronous link starts, so the dialog updates at
        // once. runCombine reverses this if linking fails.
        combineSession.markDismissed(targetKey)
        runCombine(tagsToCombine, dialogKey, targetKey)
    }

    private fun runCombine(tags: List<Tag>, dialogKey: String, targetKey: String) {
        scope.launch {
            // A Retry runs again with the same already filtered tags, so filterTags is not applied
            // a second time.
            when (val combineResult = tagRepository.linkTags(tags)) {
                is Either.Left -> {
                    combineSession.markUndismissed(targetKey)
                    AppLogger.get().warn(TAG) {
                        "Failed to combine lists: ${combineResult.value}"
                    }
                    feedbackChannel.show(
                        buildRetryFeedback(
                            id = "combine-lists-combine-failed",
                            title = "Couldn’t combine lists",
                            body = "Nothing was changed.",
                            retry = { runCombine(tags, dialogKey, targetKey) },
                        ),
                    )
                }
                is Either.Right -> {
                    combineSession.confirm(tags, targetKey)
                    // Clears a failure message left by an earlier attempt, since this run
                    // succeeded.
                    feedbackChannel.dismiss("combine-lists-combine-failed")
                    val keys = tags.map { TagKeys.keyOf(it) }.toSet()
                    // first() takes only the current snapshot of the ranked list, not later
                    // updates.
                    val ranked = tagRepository.rankedTags.first()
                    onMessage(chooseKey(ranked, keys, dialogKey))
                }
            }
        }
    }

    fun detachLists(tags: List<Tag>, message: String?) {
        scope.launch {
            // The ranked list is read before any unlink. It still holds each tag's old link group,
            // and linkTagsByGroup uses it to find the former peers.
            val ranked = tagRepository.rankedTags.first()
            val failedTags = mutableListOf<Tag>()
            tags.forEach { tag ->
                when (val result = tagRepository.unlinkTag(tag)) {
                    is Either.Left -> {
                        AppLogger.get().warn(TAG) {
                            "Failed to detach list ${tag.name}: ${result.value}"
                        }
                        failedTags.add(tag)
                    }
                    is Either.Right -> Unit
                }
            }
            try {
                val successfullyDetached = tags.filterNot { it in failedTags }
                linkTagsByGroup(successfullyDetached, ranked)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.get().error(TAG, e) {
                    "Failed to keep detached lists out of combine suggestions"
                }
            }
            if (failedTags.isEmpty()) {
                feedbackChannel.dismiss("combine-lists-detach-failed")
                message?.let { onMessage(it) }
            } else {
                feedbackChannel.show(
                    buildRetryFeedback(
                        id = "combine-lists-detach-failed",
                        title = "Couldn’t detach lists",
                        body = if (failedTags.size == tags.size) "Nothing was changed." else "Some lists are still combined.",
                        retry = { detachLists(failedTags, message) },
                    ),
                )
            }
        }
    }

    // Passes each detached tag together with every former member of its link group to the merge service.
    private suspend fun linkTagsByGroup(tags: List<Tag>, allTags: List<Tag>) {
        tags.forEach { tag ->
            val groupId = tag.linkGroupId ?: return@forEach
            // Peers are compared by key, so the tag never pairs with itself. Tags without a
            // linkGroupId are skipped on the line above.
            val peers = allTags.filter { it.linkGroupId == groupId && TagKeys.keyOf(it) != TagKeys.keyOf(tag) }
            // For example, detaching A from group {A, B, C} makes two calls, mergeKeys([A, B]) and
            // mergeKeys([A, C]).
            peers.forEach { peer ->
                mergeService.mergeKeys(listOf(TagKeys.keyOf(tag), TagKeys.keyOf(peer)))
            }
        }
    }

    private fun buildRetryFeedback(
        id: String,
        title: String,
        body: String,
        retry: () -> Unit,
    ): FeedbackMessage = FeedbackMessage(
        id = id,
        title = title,
        body = body,
        persistent = true,
        severity = FeedbackIntent.ERROR,
        actionText = "Retry",
        action = { notifyAndRun(id, retry) },
    )

    /**
     * The persistent message is dismissed before the retry runs. If the retry fails again, it
     * shows a fresh message under the same id.
     */
    private fun notifyAndRun(id: String, retry: () -> Unit) {
        feedbackChannel.dismiss(id)
        retry()
    }
}
