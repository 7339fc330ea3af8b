/*
 * Full share-sheet state: header text, a ShareSheetMode, explainer lines, an optional collaborator
 * switch and people groups built from the switch and people models, plus busy, notice, share and
 * destructive-label fields.
 */
package com.velnoro.tangle.ui.shell.compact.sharedplaylist

import androidx.compose.runtime.Immutable

@Immutable
internal data class ShareSheetUiModel(
    val eyebrow: String,
    val name: String,
    val mode: ShareSheetMode,
    val explainer: List<String>,
    val collaboratorSwitch: ShareSheetSwitchUiModel?,
    val collaborators: ShareSheetPeopleUiModel?,
    val followers: ShareSheetPeopleUiModel?,
    val peopleFootnote: String?,
    val turnOffEditingLabel: String?,
    val note: String?,
    val busy: Boolean,
    val notice: SharedNoticeUiModel?,
    val canShare: Boolean,
    val destructiveLabel: String?,
)
