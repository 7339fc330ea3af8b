package com.velnoro.p3.data.file

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.io.File
import javax.swing.JFileChooser

/**
 * The desktop's own open dialogs, shown on the Swing thread. Each returns null when the user
 * cancels, and when there is no screen to show a dialog on.
 */
internal object DesktopFileDialogs {
    /** A file dialog (the platform's native one) opened in [initialDir], showing files that pass [accept]. */
    suspend fun openFile(title: String, initialDir: String?, accept: (String) -> Boolean = { true }): String? {
        if (GraphicsEnvironment.isHeadless()) return null
        return withContext(Dispatchers.Swing) {
            val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
            initialDir?.takeIf { it.isNotBlank() }?.let { dialog.directory = it }
            dialog.setFilenameFilter { _, name -> accept(name) }
            dialog.isVisible = true
            val name = dialog.file
            val directory = dialog.directory
            dialog.dispose()
            if (name == null || directory == null) null else File(directory, name).absolutePath
        }
    }

    /** A folder chooser opened in [initialDir]; with [multiple] the user may pick several folders. */
    suspend fun openFolders(title: String, initialDir: String?, multiple: Boolean): List<String> {
        if (GraphicsEnvironment.isHeadless()) return emptyList()
        return withContext(Dispatchers.Swing) {
            val chooser = JFileChooser(initialDir?.takeIf { it.isNotBlank() })
            chooser.dialogTitle = title
            chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            chooser.isMultiSelectionEnabled = multiple
            if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
                emptyList()
            } else if (multiple) {
                chooser.selectedFiles.map { it.absolutePath }.ifEmpty { listOfNotNull(chooser.selectedFile?.absolutePath) }
            } else {
                listOfNotNull(chooser.selectedFile?.absolutePath)
            }
        }
    }
}
