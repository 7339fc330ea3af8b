package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel

/**
 * Immutable row payload for source / list / file rows (selectable, draggable).
 *
 * Holds no lambdas; the row's interactive callbacks are carried by [SidebarListItemCallbacks].
 */
@Immutable
data class SidebarListItemModel(
    val presentation: SidebarRowPresentation,
    val sourceStack: List<SourceKind>,
    val overflowSourceCount: Int,
    val status: SidebarListItemStatus,
    val animateSyncingIcon: Boolean,
    val editing: Boolean,
    val editFieldTestTag: String?,
    val dragInteraction: SidebarUiModel.DragInteraction,
    val dragHoverItemId: String?,
)
