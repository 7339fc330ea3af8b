/*
 * Holds what the sidebar inspector shows for one list: its source, its labels, its pending state
 * and a set of capability flags that all default to off, plus any combined lists and an optional
 * link group id.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.designsystem.components.TangleCardListType
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * Every can flag defaults to false and pendingState defaults to None, so a summary built with only
 * the required fields offers no actions and reports no pending state.
 */
data class ShellListInspectorSummary(
    val itemId: String,
    val sourceKind: SourceKind,
    val sourceName: String,
    val name: String,
    val kindLabel: String,
    val durationLabel: String = "—",
    val trackCountLabel: String = "—",
    val listCountLabel: String? = null,
    val readOnly: Boolean = false,
    val readOnlyCalloutText: String? = null,
    val pendingState: ShellListInspectorPendingState = ShellListInspectorPendingState.None,
    val canEdit: Boolean = false,
    val canSync: Boolean = false,
    val canDetach: Boolean = false,
    val canCombine: Boolean = false,
    val canOpen: Boolean = false,
    val canDelete: Boolean = false,
    val canUndoPendingDeletion: Boolean = false,
    val canUndoPendingCreation: Boolean = false,
    val pendingRenamePreviousName: String? = null,
    val canRemoveLocation: Boolean = false,
    val canSyncLocation: Boolean = false,
    val canOpenLocation: Boolean = false,
    val locationPath: String? = null,
    val listType: TangleCardListType? = null,
    val combinedLists: List<ShellCombinedListInspectorSummary> = emptyList(),
    val linkGroupId: Long? = null
)
