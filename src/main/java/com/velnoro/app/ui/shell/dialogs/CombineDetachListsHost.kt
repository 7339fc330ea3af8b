/*
 * Builds the sidebar's combine and detach actions and the composable that hosts their dialogs.
 * Both actions write a DialogAction into one remembered state. The returned content reads that
 * state and shows the combine dialog, the detach dialog, or nothing. Each dialog's commit callback
 * clears the state and then passes the chosen lists to the controller. The caller must place the
 * content in composition, or the actions change state that nothing shows.
 */
package com.velnoro.app.ui.shell.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.menus.TagMenuController
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewCallbacks
import com.velnoro.app.ui.shell.sidebar.SidebarListCombinationScope
import com.velnoro.app.ui.shell.sidebar.SidebarListItemType

@Composable
fun rememberCombineDetachListsActions(
    tags: List<Tag>,
    controller: CombineDetachListsController,
    tagMenuController: TagMenuController,
    combineSession: CombineReviewCallbacks? = null
): Pair<CombineDetachListsActions, @Composable () -> Unit> {
    // The only link between the actions and the content; null means no dialog is open.
    val dialogState = remember { mutableStateOf<DialogAction?>(null) }
    // Rebuilt only when tags changes, so the lookup always matches the tag list the actions
    // capture.
    val lookup = remember(tags) { reversePositionsByKey(tags) }
    // Keyed on tags and tagMenuController so the dialog's loader never reads a stale tag list.
    val onLoadCandidates: suspend (List<CombineListCandidate>) -> List<CombineListTrack> =
        remember<suspend (List<CombineListCandidate>) -> List<CombineListTrack>>(tags, tagMenuController) {
            { mergedItems ->
                loadMenuSections(
                    mergedItems,
                    tags,
                    tagMenuController
                )
            }
        }

    // The controller is not a key because only the content lambda uses it, and that lambda is
    // rebuilt on every recomposition.
    val actions = remember(tags, lookup) {
        CombineDetachListsActions(
            onCombineLists = { tagId ->
                handleTagSelected(tags, lookup, dialogState, tagId)
            },
            onDetachLists = { itemId, itemType, currentScope ->
                handleItemSelected(tags, dialogState, itemId, itemType, currentScope)
            }
        )
    }

    val content: @Composable () -> Unit = {
        when (val dialog = dialogState.value) {
            is DialogAction.Combine -> {
                val model = dialog.data
                CombineListsDialog(
                    model = model,
                    onDismiss = { dialogState.value = null },
                    onCommit = { chosen ->
                        handleCombineCommit(chosen, controller, tags, dialog.triggeringItemId, dialogState, model)
                    },
                    onLoadCandidates = onLoadCandidates,
                    combineSession = combineSession,
                    onResolveTrackIdsForItems = { selected ->
                        controller.resolveTrackIdsForItems(selected, tags)
                    }
                )
            }
            is DialogAction.Detach -> {
                val model = dialog.data
                DetachListsDialog(
                    data = model,
                    onDismiss = { dialogState.value = null },
                    onDetach = { selections ->
                        handleDetachApply(selections, controller, tags, dialogState)
                    }
                )
            }
            null -> Unit
        }
    }

    // The first value is the actions to hand to the sidebar, and the second is the dialog host to
    // compose.
    return actions to content
}

private fun handleTagSelected(
    tags: List<Tag>,
    lookup: Map<String, Int>,
    state: MutableState<DialogAction?>,
    tagId: String
) {
    // A tag that fails either check leaves the state untouched, so no dialog opens.
    if (!hasEditableTag(tagId, tags)) return
    val tag = findEditableTag(tagId, tags) ?: return
    val model = buildItemRow(tag, tags, lookup)
    // The clicked tag id is kept so that the commit can pass it to the controller as dialogKey.
    state.value = DialogAction.Combine(data = model, triggeringItemId = tagId)
}

private fun handleItemSelected(
    tags: List<Tag>,
    state: MutableState<DialogAction?>,
    itemId: String,
    itemType: SidebarListItemType,
    currentScope: SidebarListCombinationScope
) {
    // A null model means there is nothing to detach, and the current dialog state is kept.
    val model = buildDetachDialogModel(
        key = itemId,
        type = itemType,
        scope = currentScope,
        tags = tags
    )
        ?: return
    state.value = DialogAction.Detach(data = model)
}

private fun handleCombineCommit(
    chosen: List<CombineListCandidate>,
    controller: CombineDetachListsController,
    tags: List<Tag>,
    triggeringItemId: String,
    state: MutableState<DialogAction?>,
    model: CombineListsDialogData
) {
    // The state is cleared before the controller call, so the dialog closes even if the call
    // throws.
    state.value = null
    controller.combineLists(
        items = chosen,
        tags = tags,
        dialogKey = triggeringItemId,
        targetKey = combineDialogId(model.triggeringListId)
    )
}

private fun handleDetachApply(
    selections: List<DetachList>,
    controller: CombineDetachListsController,
    tags: List<Tag>,
    state: MutableState<DialogAction?>
) {
    // Selections whose id matches no tag are dropped without notice.
    val tagsToDetach = selections.mapNotNull { selection ->
        findTag(selection.id, tags)
    }
    // The first resolved tag becomes the primary one. If no selection resolved, the id is null and
    // the controller is still called with an empty list.
    val primaryTagId = tagsToDetach.firstOrNull()?.let(::tagKey)
    state.value = null
    controller.detachLists(tagsToDetach, primaryTagId)
}
