/*
 * Factory callback: each call asks the app container's createMergeDialogViewModel for a merge
 * dialog view model and returns its result.
 */
package com.velnoro.app

import com.velnoro.p3.ui.screens.mergedialog.SyncMergeViewModel

internal class MergeDialogViewModelRef(
    private val container: AppContainer,
) : () -> SyncMergeViewModel {
    override fun invoke(): SyncMergeViewModel = container.createMergeDialogViewModel()
}
