/*
 * Runs a folder picker from a suspending call and hands the selected paths to the import callback
 * only when at least one path was chosen.
 */
package com.velnoro.p3.ui.shell.onboarding

import androidx.compose.runtime.MutableState
import com.velnoro.app.ui.screens.sources.pickFolderPaths
import kotlinx.coroutines.CoroutineScope

class FolderImportAction(
    private val onImported: (List<String>) -> Unit,
    private val loading: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val selected = pickFolderPaths()
            if (selected.isNotEmpty()) {
                onImported(selected)
            }
        } finally {
            // Clears the loading flag even when the picker throws or nothing is selected, so the
            // flag cannot stay set.
            loading.value = false
        }
    }
}
