/*
 * The sidebar is either still loading or ready with a built SidebarUiModel.
 */
package com.velnoro.p3.ui.screens.tracks.sidebar

import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel

sealed interface SidebarUiState {
    data object Loading : SidebarUiState

    data class Ready(val model: SidebarUiModel) : SidebarUiState
}
