/*
 * Decides whether to prompt a folder move or to register the device for the label. A folder-move
 * state is published only for a non-null key whose count is above zero.
 */
package com.velnoro.app.ui.screens.sources

class SourceCountUpdater(
    private val pendingKey: String?,
    private val viewModel: SourcesViewModel,
    private val label: String,
) {
    suspend operator fun invoke() {
        // Count falls back to 0 when the key, the stats service or the result of countFor is null.
        val count = pendingKey?.let { SourcesViewModel.getStatsService(viewModel)?.countFor(it) } ?: 0
        if (pendingKey != null && count > 0) {
            SourcesViewModel.getPendingDevice(viewModel).value =
                BandcampFolderMoveUiState(pendingKey, label, count)
        } else {
            SourcesViewModel.registerDeviceFor(viewModel, label)
        }
    }
}
