/*
 * Chooses at most one candidate to show as the compact notice and copies it into a
 * CompactNoticeUiModel; CompactNoticePresenter only forwards to select.
 */
package com.velnoro.player.ui.shell.compact

internal fun select(candidates: List<CompactNoticeCandidate>, currentCauseId: String?): CompactNoticeUiModel? {
    // The lowest category ordinal wins and ties go to the earliest in the list; an empty list
    // gives null.
    val selected = candidates.minByOrNull { it.category.ordinal } ?: return null
    // A match with currentCauseId yields null without trying other candidates.
    if (selected.causeId == currentCauseId) return null

    return CompactNoticeUiModel(
        causeId = selected.causeId,
        category = selected.category,
        title = selected.title,
        message = selected.message,
        actionText = selected.actionText,
        onAction = selected.onAction,
        progress = selected.progress,
        secondaryActionText = selected.secondaryActionText,
        onSecondaryAction = selected.onSecondaryAction,
    )
}

/** Picks the one notice the compact shell shows among the candidates ([select]). */
internal object CompactNoticePresenter {
    fun choose(candidates: List<CompactNoticeCandidate>, currentCauseId: String?): CompactNoticeUiModel? =
        select(candidates, currentCauseId)
}
