/*
 * Bundles what the inspector needs to show one list: its labels, optional disclaimer and
 * shared-info text, combined list cards, track matching and grouped actions. It also carries edit,
 * rename and sync callbacks, which do nothing by default.
 */
package com.velnoro.ui.shell.inspector

import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.trackmatch.ui.shell.combine.InspectorTrackMatchingData

/**
 * The default for showDisclaimers is worked out from disclaimer when the object is built, so
 * passing a disclaimer turns it on unless the caller sets it. A copy() that changes only
 * disclaimer keeps the old showDisclaimers value.
 */
data class InspectorListContentData(
    val source: SourceKind,
    val name: String,
    val typeLabel: String,
    val durationLabel: String = "\u2014",
    val trackCountLabel: String = "\u2014",
    val listCountLabel: String? = null,
    val disclaimer: InspectorIdentityListDisclaimer? = null,
    val showDisclaimers: Boolean = disclaimer != null,
    val showEditButton: Boolean = false,
    val isEditingName: Boolean = false,
    val onEdit: () -> Unit = {},
    val onEditCommit: (String) -> Unit = {},
    val onEditCancel: () -> Unit = {},
    val onPendingSync: () -> Unit = {},
    val isPendingSyncLoading: Boolean = false,
    val renameDisabledReason: String? = null,
    val sharedInfoTitle: String? = null,
    val sharedInfoBody: String? = null,
    val sharedInfoHint: String? = null,
    val combinedLists: List<InspectorListCardData> = emptyList(),
    val trackMatching: InspectorTrackMatchingData? = null,
    val actionGroups: List<List<InspectorListAction>> = emptyList(),
)
