/*
 * Builds the compact library's shared-list binding and header model from composition locals. Both
 * give null when no controller is provided, and the binding is also null when sharing is off. The
 * header is recomputed when the tag's local share state or the shared names change.
 */
package com.velnoro.playlist.ui.shell.sharedplaylist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboard
import com.velnoro.p3.domain.core.Tag
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListHeaderUiModel
import com.velnoro.p3.ui.support.ClipboardCopier

@Composable
internal fun rememberCompactSharedListBinding(tags: List<Tag>): SharedListBinding? {
    val controller = LocalSharedListController.current ?: return null
    val enabled = controller.isSharingEnabled.collectAsState().value
    val sharedTagNames = memberNamesLocal.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // All locals and the scope are read before this check, so the same composable calls run
    // whether or not sharing is enabled.
    if (!enabled) return null
    // The shared-names State itself is passed, so the binding sees later name changes without
    // being rebuilt.
    return remember(controller, sharedTagNames, tags, clipboard, scope) {
        SharedListBinding(controller, sharedTagNames, tags, ClipboardCopier(clipboard), scope)
    }
}

@Composable
internal fun rememberCompactSharedListHeader(
    binding: SharedListBinding?,
    tagName: String,
): SharedListHeaderUiModel? {
    val controller = LocalSharedListController.current ?: return null
    val id = remember(binding, tagName) { binding?.labelFor(tagName) }
    // A null id yields a flow of nulls; the flow is rebuilt only when the controller or id
    // changes.
    val localState = remember(controller, id) {
        KeyedLocalStateFlow(controller.shareStateChanges, id)
    }.collectAsState(initial = null).value
    val memberNames = memberNamesLocal.current.value

    // localState and memberNames are unused in the block; as keys they make headerFor rerun when
    // either changes.
    return remember(binding, tagName, localState, memberNames) {
        binding?.headerFor(tagName)
    }
}

/** The shared-list actions of the library's context bar: the list binding, under the name its caller gives it. */
@Composable
internal fun rememberSharedPlaylistActions(tags: List<Tag>): SharedListBinding? = rememberCompactSharedListBinding(tags)

/** The shared list's header rows for [tagName] in the library's context bar. */
@Composable
internal fun rememberSharedPlaylistRows(binding: SharedListBinding?, tagName: String): SharedListHeaderUiModel? =
    rememberCompactSharedListHeader(binding, tagName)
