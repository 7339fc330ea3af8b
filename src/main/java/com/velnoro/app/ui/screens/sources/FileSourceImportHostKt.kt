/*
 * When enabled, picks a folder once on entering composition, passes any picked paths to the view
 * model's resolveSelectedPaths, reports a non-empty result through onImported, and then calls
 * onDone however the effect ends.
 */
package com.velnoro.app.ui.screens.sources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import com.velnoro.p3.data.file.FolderPicker
import com.velnoro.p3.logging.AppLogger
import kotlinx.coroutines.CancellationException

@Composable
fun FileSourceImportHost(
    enabled: Boolean,
    viewModel: FilesSourceViewModel,
    onDone: () -> Unit,
    onImported: (List<String>) -> Unit = {},
) {
    if (!enabled) return
    // Keeps the latest callbacks, since the Unit-keyed effect is not restarted when they change.
    val currentOnDone = rememberUpdatedState(onDone)
    val currentOnImported = rememberUpdatedState(onImported)

    LaunchedEffect(Unit) {
        try {
            val paths = pickFolderPaths()
            if (paths.isNotEmpty()) {
                val resolved = viewModel.resolveSelectedPaths(paths)
                if (resolved.isNotEmpty()) {
                    currentOnImported.value.invoke(resolved)
                }
            }
        } finally {
            currentOnDone.value.invoke()
        }
    }
}

/** Opens the folder picker; a failure is logged and yields an empty list. */
suspend fun pickFolderPaths(): List<String> {
    return try {
        FolderPicker.pickFolder()
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the effect still propagates instead of becoming an empty
        // list.
        throw e
    } catch (e: Exception) {
        AppLogger.instance().error("FileSourceImportHost", "Folder picker failed: ${e.message}", e)
        emptyList()
    }
}
