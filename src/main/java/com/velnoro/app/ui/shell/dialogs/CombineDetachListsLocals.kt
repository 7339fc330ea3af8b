package com.velnoro.app.ui.shell.dialogs

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.velnoro.p3.domain.core.Tag
import com.velnoro.app.ui.shell.sidebar.SidebarListCombinationScope
import com.velnoro.app.ui.shell.sidebar.SidebarListItemType

/**
 * Until a provider is set, both actions do nothing, so a sidebar outside the host compiles and
 * runs but opens no dialog.
 */
val LocalActions: ProvidableCompositionLocal<CombineDetachListsActions> =
    staticCompositionLocalOf {
        CombineDetachListsActions(
            onCombineLists = { _: String -> /* No-op: local composition not provided */ },
            onDetachLists = { _: String, _: SidebarListItemType, _: SidebarListCombinationScope ->
                /* No-op: local composition not provided */
            }
        )
    }

/**
 * Without a provider the tag list is empty.
 */
val LocalTags: ProvidableCompositionLocal<List<Tag>> =
    staticCompositionLocalOf { emptyList() }

/** [LocalActions] and [LocalTags] under the names the sidebar reads them by. */
val LocalCombineDetachListsActions: ProvidableCompositionLocal<CombineDetachListsActions> get() = LocalActions
val LocalDialogTags: ProvidableCompositionLocal<List<Tag>> get() = LocalTags
