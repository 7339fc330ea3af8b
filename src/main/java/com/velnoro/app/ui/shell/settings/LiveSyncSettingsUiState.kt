/*
 * Immutable live sync settings state; the defaults give a hidden section with empty lists, no busy
 * entry and no message.
 */
package com.velnoro.app.ui.shell.settings

data class LiveSyncSettingsUiState(
    val visible: Boolean = false,
    val livePlatforms: List<String> = emptyList(),
    val heldLists: List<LiveSyncHeldRow> = emptyList(),
    val history: List<LiveSyncHistoryRow> = emptyList(),
    val busyEntryId: Long? = null,
    val message: String? = null,
) {
    companion object
}
