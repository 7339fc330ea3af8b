/*
 * Lets the user pick a folder starting from a given path and, if a folder comes back and a track
 * was supplied, asks the view model to play that track again.
 */
package com.velnoro.app

import com.velnoro.p3.data.file.FilePathResolver
import com.velnoro.p3.data.file.FilePicker
import com.velnoro.p3.domain.core.LibraryTrack
import com.velnoro.p3.logging.AppLogger

import java.util.concurrent.CancellationException

internal class FolderPicker(
    private val path: String,
    private val track: LibraryTrack?,
    private val viewModel: PlayerViewModel
) {
    suspend fun runPicker() {
        val picked = try {
            // If the resolver returns an empty string, the raw path is used. Any failure other
            // than cancellation is logged and treated as an empty pick, so no replay happens.
            FilePicker.pick(FilePathResolver.resolve(path).ifEmpty { path })
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, rather than being logged as a
            // picker failure.
            throw e
        } catch (e: Exception) {
            AppLogger.logger().error("PlayerViewModel", "Folder picker failed: ${e.message}", e)
            ""
        }
        if (picked.isNotBlank() && track != null) viewModel.playTrack(track)
    }
}
